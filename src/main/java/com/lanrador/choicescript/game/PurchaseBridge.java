/*
 * Connects the game page's JavaScript to in-app billing. The page checks ownership, prices and
 * receipts, and starts purchases and restores; each answer comes back through a named JavaScript
 * callback on the activity. A SKU counts as owned when billing reports the SKU as owned, prefixed
 * with the lowercased game id and a dot, or when the override store marks it. The ownership and
 * receipt queries wait on IapManager.whenReady before they answer.
 */
package com.lanrador.choicescript.game;

import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.billing.IapManager;
import app.billing.GameBrand;
import app.storage.PurchaseOverrideManager;

/** The bridge between the JS and Java for all purchases */
class PurchaseBridge implements BillingHandler
{
	private final GameActivity activity;
	private final IapManager billing;
	private final String gameName;
	private final String tag;

	public PurchaseBridge(GameActivity activity, String parentName)
	{
		this.activity = activity;
		this.tag = activity.logTag;
		this.billing = IapManager.getInstance(activity);
		// Lowercased once here; it prefixes SKUs in ownership checks and keys the price, purchase
		// and receipt lookups.
		this.gameName = activity.getGameId().toLowerCase();
	}

	@Override public void prepare()
	{
	}

	@Override public void onStart() {}

	@Override public void onStop() {}

	@Override
	public boolean isPurchased(String sku)
	{
		// For gameName mygame and sku adfree this looks up mygame.adfree; the sku itself is not
		// lowercased here.
		return billing.getOwnedSkus().contains(gameName + "." + sku)
				|| PurchaseOverrideManager
						.getInstance(activity)
						.isOverridden(gameName, sku);
	}

	@Override
	public long getLastUpdated()
	{
		return billing.getLastPurchaseTime();
	}

	@JavascriptInterface
	public void cachePurchases(String json)
	{
		Log.v(tag,"cachePurchases " + json);
		try {
			// A malformed array makes this throw JSONException, which is rethrown unchecked along
			// with the raw text.
			JSONArray purchases = new JSONArray(json);
			PurchaseOverrideManager manager = PurchaseOverrideManager.getInstance(activity);
			for (int i = 0; i < purchases.length(); i++) {
				// Each entry is lowercased before it is stored as an override.
				String sku = purchases.getString(i).toLowerCase();
				manager.addOverride(sku);
			}
		} catch (JSONException e) {
			throw new RuntimeException("Couldn't parse json: " + json, e);
		}
	}

	@JavascriptInterface
	public void checkPurchase(final String skus)
	{
		billing.whenReady(new Runnable() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				try {
					json.put("billingSupported", true);
					// skus is space-separated, so "adfree skiponce" gives
					// {"billingSupported":true,"adfree":…,"skiponce":…}.
					for (String sku : skus.split(" ")) {
						json.put(sku, isPurchased(sku));
					}
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				activity.callJsFunction("checkPurchaseCallback",
						json.toString());
			}
		});
	}

	@Override
	public void restorePurchases()
	{
		// No callback is passed, so nothing here reports the outcome to the page.
		billing.requestPurchaseUpdates(null);
	}

	@Override
	@JavascriptInterface
	public void forceRestoreTransactions()
	{
		billing.requestPurchaseUpdates(new IapManager.ResultCallback() {
			@Override
			public void onResult(final boolean success)
			{
				// The billing result is handed to the UI thread before the page is called.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (success) {
							activity.callJsFunction("restoreCallback");
						} else {
							// The argument is a quoted JavaScript literal, so the page receives
							// the string error.
							activity.callJsFunction("restoreCallback",
								"'error'");
						}
					}
				});
			}
		});
	}

	@JavascriptInterface
	public void getPrice(final String sku)
	{
		final String formattedPrice = billing.getPrice(gameName,sku);
		// The price is wrapped in single quotes to form a JavaScript string; with no known price
		// the page receives 'guess'.
		activity.callJsFunction("priceCallback", "'" + (formattedPrice!=null ? formattedPrice : "guess") + "'");
	}

	@JavascriptInterface
	public String purchase(final String sku)
	{
		// If the SKU is already owned, the page reloads instead of starting a new purchase.
		if (isPurchased(sku)) {
			activity.webView.reload();
			return null;
		}
		billing.purchase(gameName, sku, new IapManager.ResultCallback(){
			@Override
			public void onResult(boolean success) {
				// Only a successful skiponce purchase goes through purchaseCallback. Every other
				// outcome, including failure, refreshes the banner and reloads the page.
				if (success && "skiponce".equals(sku)) {
					activity.callJsFunction("purchaseCallback");
				} else {
					activity.refreshAdBanner();
					activity.webView.reload();
				}
			}
		});
		// Always returns null to JavaScript; results arrive through the callbacks above.
		return null;
	}

	@JavascriptInterface
	public void requestReceipts()
	{
		billing.whenReady(new Runnable() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				// Receipts are grouped by game id; a game with no receipts yields an empty iaps
				// object.
				Map<String, String> productMap = billing.getReceiptsJson().get(gameName);
				JSONObject params= productMap!=null ? new JSONObject(productMap) : new JSONObject();
				try {
					json.put("appId", activity.getPackageName());
					json.put("company", GameBrand.getBrandKey(activity));
					json.put("iaps", params);
					json.put("avoidOverrides", true);
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				activity.callJsFunction(
						"receiptRequestCallback", json.toString());
			}
		});
	}

	@JavascriptInterface
	public void updateAdfree(boolean adfree)
	{
		// JavaScript bridge calls arrive off the UI thread, so the banner refresh is posted to it.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.refreshAdBanner();
			}
		});
	}
}
