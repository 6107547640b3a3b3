/*
 * Sends the game page's JavaScript console output to the Android log. It also replaces the page's
 * alert and confirm boxes with native AlertDialogs built on the supplied context. Each dialog
 * reports the user's answer back through the JsResult, which the page's script waits on.
 */
package com.lanrador.choicescript.game;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class GameWebChromeClient extends WebChromeClient
{
	Context context;
	private final GameActivity activity;

	GameWebChromeClient(GameActivity activity, Context context)
	{
		this.activity = activity;
		this.context = context;
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage message) {
		// Builds a JSON-like line from the message, its line number and its source id, for reading
		// in logcat.
		String msg = "{\"message\":\"" + message.message()
				+ "\",\"line\":" + message.lineNumber()
				+ ",\"sourceId\":" + message.sourceId()
				+ "}";
		Log.e(activity.logTag, "JsConsole: " + msg);
		// Returning false leaves the message unhandled, so WebView's default console handling can
		// still run.
		return false;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		Log.v(activity.logTag, "JsAlert: " + message);
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setMessage(message);
		b.setTitle("Alert");
		b.setPositiveButton("OK",
				new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					result.confirm(); }
				}
		);

		// Dismissing with back or an outside tap still settles the JsResult, as cancel, so the
		// script is not left waiting.
		b.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) { 
					result.cancel();
				}
				}
		);
		b.show();
		// Returning true tells WebView that this client shows the dialog and will settle the
		// result itself.
		return true;
	}
	@Override
	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)  {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setMessage(message);
		b.setTitle("Confirm");
		b.setPositiveButton("OK", new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				result.confirm(); }
		});

		// Both the Cancel button and dismissal map to cancel, so the page's confirm() gets false
		// for either.
		b.setNegativeButton("Cancel", new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				result.cancel(); }
		});

		b.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				result.cancel(); }
		});

		b.show();
		return true;
	}
}
