/*
 * Asks a TransferService inside another installed package, named by the page, for its purchase
 * state and hands the page a JSON receipt. requestTransfer binds to the service;
 * onServiceConnected wraps the binder in serviceMessenger and sends a request whose replyTo points
 * back at this Handler. Replies land in handleMessage, which re-sends every 500 ms until the
 * bundle says ready. It then builds the JSON and calls the page's submitReceipts, or stops first
 * to show a token dialog. Failures reach the page through transferPurchaseCallback.
 */
package com.lanrador.choicescript.game;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.billing.GameBrand;
import app.billing.UnlockSource;

/**
 * As a Handler created with no looper argument, it processes replies on the looper of the thread
 * that constructed it.
 */
@SuppressLint("HandlerLeak")
public class PurchaseTransferClient extends Handler implements ServiceConnection {
    private static final String TAG = PurchaseTransferClient.class.getSimpleName();

    private final GameActivity activity;
    private final Messenger replyMessenger;
    /**
     * Null until onServiceConnected runs; sendRequest and the dialog's OK button both send through
     * it.
     */
    private Messenger serviceMessenger;

    public PurchaseTransferClient(GameActivity activity) {
        this.activity = activity;
        replyMessenger = new Messenger(this);
    }

    /**
     * The message carries no payload, only the reply address; a RemoteException is rethrown
     * unchecked.
     */
    private void sendRequest() {
        Message message = Message.obtain();
        message.replyTo = replyMessenger;
        try {
            serviceMessenger.send(message);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Errors, such as unbinding when no binding exists, are logged rather than thrown.
     */
    public void unbind() {
        try {
            this.activity.unbindService(this);
        } catch (Exception e) {
            Log.d(TAG, "Failed unbinding", e);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        Log.v(TAG, "handleMessage");
        Bundle data = (Bundle)msg.obj;
        // msg.obj must be a Bundle; while its ready flag is false, the same request is posted
        // again after 500 ms, with no limit on retries.
        if (!data.getBoolean("ready")) {
            // Retry in a moment
            Log.v(TAG, "unready " + Thread.currentThread().getName());
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendRequest();
                }
            }, 500);
            return;
        }

        HashMap<?, ?> iaps = (HashMap<?, ?>)data.getSerializable("iaps");
        Log.v(TAG, "iaps = " + iaps);
        String[] prePurchased = data.getStringArray("prePurchased");
        Log.v(TAG, "prePurchased = " + Arrays.toString(prePurchased));
        String packageName = data.getString("packageName");
        Log.v(TAG, "packageName = " + packageName);

        // The receipt always holds the brand key, the package name from the reply, the iaps map
        // and the prePurchased list; if building the JSON fails, the page gets the string 'error'
        // before the exception propagates.
        JSONObject json = new JSONObject();
        try {
            json.put("company", GameBrand.getBrandKey(activity));
            json.put("appId", packageName);
            json.put("iaps", new JSONObject(iaps));
            json.put("prePurchased", new JSONArray(Arrays.asList(prePurchased)));
        } catch (JSONException e) {
            Log.wtf(TAG, "Couldn't construct JSON", e);
            activity.callJsFunction("transferPurchaseCallback", "'error'");
            throw new RuntimeException(e);
        }

        // With the GPS unlock source, the signed data and signature are attached. The response
        // code is named only for logging, and only when verbose logging is on and something was
        // pre-purchased, so codes outside 0 to 5 log as null.
        if (UnlockSource.getDefault() == UnlockSource.GPS) {
            String signedData = data.getString("signedData");
            String signature = data.getString("signature");
            Log.v(TAG, "signedData = " + signedData);
            Log.v(TAG, "signature = " + signature);
            if (prePurchased.length > 0 && Log.isLoggable(TAG, Log.VERBOSE)) {
                int responseCode = data.getInt("responseCode");
                String responseCodeString = null;
                switch (responseCode) {
                    case 0:
                        responseCodeString = "LICENSED";
                        break;
                    case 1:
                        responseCodeString = "NOT_LICENSED";
                        break;
                    case 2:
                        responseCodeString = "LICENSED_OLD_KEY";
                        break;
                    case 3:
                        responseCodeString = "ERROR_NOT_MARKET_MANAGED";
                        break;
                    case 4:
                        responseCodeString = "ERROR_SERVER_FAILURE";
                        break;
                    case 5:
                        responseCodeString = "ERROR_OVER_QUOTA";
                        break;
                }
                Log.v(TAG, "responseCode = " + responseCode + " " + responseCodeString);
            }

            try {
                json.put("signedData", signedData);
                json.put("signature", signature);
            } catch (JSONException e) {
                Log.wtf(TAG, "Couldn't construct JSON", e);
                activity.callJsFunction("transferPurchaseCallback", "'error'");
                throw new RuntimeException(e);
            }
        } else {
            // Otherwise, a pre-purchase with no adfree entry and no purchaseFailed marker pauses
            // submission: a dialog runs on the UI thread, and its OK button sends a message with
            // arg1 set to 1, whose reply comes back here through replyMessenger.
            if (prePurchased.length > 0
                    && !iaps.containsKey("adfree")
                    && !data.containsKey("purchaseFailed")) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage("To transfer this purchase, you'll need a transfer token. "
                                + "Amazon offers transfer tokens as in-app purchases, but we're proud to offer you a transfer token for free.");
                        builder.setTitle("Token Required");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Message message = Message.obtain();
                                message.replyTo = replyMessenger;
                                message.arg1 = 1;
                                try {
                                    serviceMessenger.send(message);
                                } catch (RemoteException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        });
                        builder.show();
                    }
                });
                return;
            }
        }

        // The JSON is passed as its string form to the page's submitReceipts.
        activity.callJsFunction("submitReceipts", json.toString());
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.v(TAG, "onServiceConnected");
        serviceMessenger = new Messenger(service);
        sendRequest();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only logs; serviceMessenger keeps its last value.
        Log.v(TAG, "onServiceDisconnected");
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void requestTransfer(String packageName) {
        Intent intent = new Intent();
        // Binds by explicit component in the given package; a failed bind reports launch_failed to
        // the page but still falls through to the code below.
        intent.setClassName(packageName, "com.lanrador.choicescript.TransferService");
        if (!activity.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "Couldn't bind service");
            activity.callJsFunction("transferPurchaseCallback", "'launch_failed'");
        }

        // A messenger left from an earlier connection lets the request go out at once, before any
        // new onServiceConnected; a failed send is logged instead of thrown.
        if (serviceMessenger != null) {
            try {
                sendRequest();
            } catch (RuntimeException e) {
                Log.e(TAG, "Couldn't reuse outbox", e);
            }
        }
    }
}
