/*
 * Connects the game page's billing JavaScript (registered as androidBilling) to the shared
 * BillingManager. Ownership of a product is the union of two sources: store purchases in the
 * purchased state, and overrides the page stored earlier through PurchaseOverrideManager. Product
 * ids arrive bare from the page and are prefixed with the lowercased game id for the store. Most
 * results go back asynchronously by calling named page functions through
 * GameActivity.callJsFunction, so the page must define those callbacks.
 */
package com.lanrador.choicescript.game;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.android.billingclient.api.Purchase;

import app.billing.BillingManager;
import app.billing.GameBrand;
import app.billing.PurchaseCallback;
import app.storage.PurchaseOverrideManager;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingBridge implements BillingHandler {
	private static final String TAG = BillingBridge.class.getSimpleName();

	final GameActivity activity;
	private final String gameId;
	final BillingManager purchaseManager;

	public BillingBridge(GameActivity activity) {
		this.activity = activity;
		// Lowercased once here; every store id built below uses this prefix, so a game id with
		// capitals still yields lowercase store ids.
		gameId = activity.getGameId().toLowerCase();
		purchaseManager = BillingManager.getInstance(activity.getApplication());
	}

	/**
	 * Returns one flag per input id, in the same order, so callers can index the result by
	 * position.
	 */
	private boolean[] checkPurchases(String[] skus, Purchase.PurchasesResult result) {
		boolean[] answer = new boolean[skus.length];
		// A null result means no query has been made yet, so a synchronous query (which also
		// acknowledges purchases) is run here.
		if (result == null) {
			result = purchaseManager.queryAndAcknowledgePurchases();
		}
		Set<String> skuSet = new HashSet<String>();
		if (result != null && result.getPurchasesList() != null) {
			for (Purchase purchase : result.getPurchasesList()) {
				// Only purchases whose state equals 1 add their ids to the owned set; other states
				// are ignored.
				if (purchase.getPurchaseState() == 1) {
					List<String> skuStrings = purchase.getSkus();
					skuSet.addAll(skuStrings);
				}
			}
		}

		for (int i = 0; i < skus.length; i++) {
			String baseSku = skus[i];
			// For example, game id "mygame" and bare id "adfree" give "mygame.adfree"; the flag is
			// true if either the override store or the owned set has it.
			String gameSku = gameId + "." + baseSku;
			answer[i] = isCachedPurchase(baseSku) || skuSet.contains(gameSku);
		}
		return answer;
	}

	/**
	 * Overrides are looked up by game id and bare id, not by the prefixed store id.
	 */
	private boolean isCachedPurchase(String baseSku) {
		PurchaseOverrideManager durableStore = PurchaseOverrideManager.getInstance(activity);
		return durableStore.isOverridden(gameId, baseSku);
	}

	@Override
	public boolean isPurchased(String sku) {
		// Passing null forces a fresh synchronous store query on every call.
		return checkPurchases(new String[] {sku}, null)[0];
	}

	@Override
	public void prepare() {

	}

	@Override
	public long getLastUpdated() {
		// GameActivity keeps the value from creation and reloads the page on resume once this time
		// is later.
		return purchaseManager.getLastPurchaseTime();
	}

	/**
	 * Expects a JSON array of strings; each is lowercased and stored as an override. Malformed
	 * JSON escapes as a RuntimeException to the calling page thread.
	 */
	@JavascriptInterface
	public void cachePurchases(String json) {
		Log.v(TAG, "cachePurchases " + json);
		try {
			JSONArray array = new JSONArray(json);
			PurchaseOverrideManager durableStore = PurchaseOverrideManager.getInstance(activity);
			for (int i = 0 ; i < array.length() ; i++) {
				durableStore.addOverride(array.getString(i).toLowerCase());
			}
		} catch (JSONException e) {
			throw new RuntimeException("Couldn't parse json: " + json, e);
		}
	}

	/**
	 * The ids arrive space separated; the reply passed to checkPurchaseCallback looks like
	 * {"billingSupported":true,"adfree":false}, with one key per id.
	 */
	@JavascriptInterface
	public void checkPurchase(final String skuList) {
		Log.v(TAG, "checkPurchase: " + skuList);
		purchaseManager.queryPurchases(new BillingManager.PurchasesResultListener() {
			@Override
			public void onPurchasesResult(Purchase.PurchasesResult result) {
				StringBuilder response = new StringBuilder("{\"billingSupported\":true");
				String[] skus = skuList.split(" ");
				boolean[] answers = checkPurchases(skus, result);
				for (int i = 0 ; i < answers.length ; i++) {
					response.append(',');
					// Each written value comes from isPurchased, which makes its own synchronous
					// query and override lookup.
					boolean answer = isPurchased(skus[i]);
					response.append('"');
					response.append(skus[i]);
					response.append("\":");
					response.append(answer);
				}
				response.append("}");
				activity.callJsFunction("checkPurchaseCallback", response.toString());
			}
		});

	}

	@Override
	public void restorePurchases() {
		purchaseManager.queryPurchases(new BillingManager.PurchasesResultListener() {
			@Override
			public void onPurchasesResult(Purchase.PurchasesResult result) {
				// 0 is the billing "OK" response code
				if (result.getResponseCode() == 0) {
					activity.callJsFunction("restoreCallback");
				} else {
					// The single quotes make the argument a JavaScript string literal, because
					// callJsFunction inserts arguments verbatim.
					activity.callJsFunction("restoreCallback", "'error'");
				}
			}
		});
	}

	@Override
	@JavascriptInterface
	public void forceRestoreTransactions() {
		restorePurchases();
	}

	@JavascriptInterface
	public void getPrice(String sku) {
		Log.v(TAG, "getPrice: " + sku);
		String key = gameId + "." + sku;
		String price = purchaseManager.getSkuPrice(key);
		if (price == null) {
			// The page receives the literal string "guess" when the store has no price for this
			// id.
			price = "guess";
		}
		activity.callJsFunction("priceCallback", "'" + price + "'");
	}

	@Override
	public void onStart() {

	}

	@Override
	public void onStop() {

	}

	/**
	 * Returns null at once; the outcome arrives later in the callback, and nothing is sent to the
	 * page when the response code is not 0, the OK code.
	 */
	@JavascriptInterface
	public String purchase(final String sku) {
		Log.v(TAG, "purchase: " + sku);

		final String fullSku = gameId + "." + sku;
		purchaseManager.launchPurchase(activity, fullSku, new PurchaseCallback() {

			@Override
			public void onPurchaseResult(com.android.billingclient.api.BillingResult billingResult, List<Purchase> purchases) {
				if (billingResult.getResponseCode() == 0) {
					// This one id is consumed after a successful buy so it can be bought again,
					// and the page is told through purchaseCallback instead of a reload.
					if ("skiponce".equals(sku) && isPurchased(sku)) {
						purchaseManager.consumePurchase(fullSku);
						activity.callJsFunction("purchaseCallback");
					} else {
						// Any other successful purchase updates the banner and reloads the page so
						// it sees the new ownership.
						activity.refreshAdBanner();
						activity.webView.reload();
					}
				}
			}
		});

		return null;
	}

	@JavascriptInterface
	public void requestReceipts() {
		JSONObject answer = new JSONObject();
		// Tokens are grouped by game id; a game with no group sends an empty iaps object.
		Map<String, String> purchases = (Map<String, String>) purchaseManager.getPurchaseTokensByGroup().get(gameId);
		JSONObject iaps = (purchases != null) ? new JSONObject(purchases) : new JSONObject() ;
		try {
			answer.put("appId", activity.getPackageName());
			answer.put("company", GameBrand.getBrandKey(activity));
			answer.put("iaps", iaps);
			answer.put("avoidOverrides", true);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		activity.callJsFunction("receiptRequestCallback", answer.toString());
	}

	@JavascriptInterface
	public void updateAdfree(final boolean wasPurchased) {
		// Banner views are changed on the UI thread, since JavaScript interface calls do not
		// arrive on it.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.refreshAdBanner();
			}
		});
	}
}
