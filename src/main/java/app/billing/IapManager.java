/*
 * Wraps the Amazon in-app purchasing and licensing SDK as a process-wide singleton. The
 * constructor registers one listener for both services, asks for product data in batches, and
 * requests the full purchase history and the user data. All answers arrive asynchronously in the
 * inner listener, which fills the shared product map, receipt list, user id and last purchase
 * time. Callers pass callbacks that are stored under the SDK's request id and completed when the
 * matching response arrives. Catalog SKUs become store SKUs by alias lookup plus a package prefix,
 * and owned receipts are mapped back the same way.
 */
package app.billing;

import android.content.Context;
import android.util.Log;

import com.amazon.device.drm.LicensingListener;
import com.amazon.device.drm.LicensingService;
import com.amazon.device.drm.model.AppstoreSDKModes;
import com.amazon.device.drm.model.LicenseResponse;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import app.storage.PurchaseOverrideManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class IapManager
{
    public static interface ResultCallback
    {
        void onResult(boolean success);
    }

    private static final String TAG = IapManager.class.getSimpleName();
    private static volatile IapManager instance;

    /**
     * Each entry is removed and run once when its response arrives, so a request issued without a
     * callback gets no notification.
     */
    private final HashMap<RequestId, ResultCallback> callbacks = new HashMap<>();
    private final Context context;
    private final PurchaseListener listener;
    /**
     * Keyed by the full store SKU, package prefix included; batches accumulate and are never
     * cleared, so a reload only adds or replaces entries.
     */
    private final Map<String, Product> products = new HashMap<>();
    private volatile List<Receipt> receipts = new ArrayList<>();

    /**
     * Maps SKUs to the aliases under which they are sold on Amazon.
     */
    private Map<String, String> skuAliases;

    /**
     * Product-data requests still awaiting a response; empty means every batch has answered.
     */
    private final Set<RequestId> pendingRequests = new HashSet<>();

    /**
     * Holds the id from the latest user-data, purchase or purchase-updates response, and is copied
     * into every receipt JSON.
     */
    private volatile String userId;

    /**
     * Timestamp of the last purchase.
     */
    private volatile long lastPurchaseTime;

    /**
     * Set only after the purchase-updates chain reports no further pages.
     */
    private volatile boolean ready;
    /**
     * Holds a single callback; a second whenReady before readiness replaces the first.
     */
    private Runnable onReady;
    private Runnable onSkusLoaded;
    private final String packageName;

    /**
     * The listener is registered before any request so that every response has somewhere to go,
     * and loadProducts fills skuAliases before its responses can be handled.
     */
    public IapManager(Context context)
    {
        Log.v(TAG, "ctor");
        this.context = context.getApplicationContext();
        packageName = this.context.getPackageName();
        listener = new PurchaseListener();
        LicensingService.verifyLicense(this.context, listener);
        PurchasingService.registerListener(this.context, listener);
        loadProducts();
        // Issued without a callback, so its completion only marks the manager ready.
        PurchasingService.getPurchaseUpdates(true);
        PurchasingService.getUserData();
    }

    private void loadProducts()
    {
        GameCatalog catalog = GameCatalog.getInstance(context);
        List<String> allSkus = catalog.getPurchaseSkus();
        skuAliases = catalog.getAmazonSkuMap();
        List<String> skus = new ArrayList<>();
        for(String sku: allSkus)
        {
            // The alias replaces the catalog SKU, and the package prefix is added after. For
            // example, "game.dlc" in package "com.telvotia.o" becomes
            // "com.telvotia.o.game.dlc".
            if(skuAliases.containsKey(sku)) sku = skuAliases.get(sku);
            skus.add(packageName+"."+sku);
        }

        // split the requests into batches of 100
        for(int i = 0; i < skus.size(); i += 100)
        {
            // The end index is capped at the list size; for 250 SKUs the batches are 0–100,
            // 100–200 and 200–250, giving three requests.
            List<String> subSkus = skus.subList(i, skus.size() < i + 100 ? skus.size() : i + 100);
            RequestId requestId = PurchasingService.getProductData(new HashSet<>(subSkus));
            // The ids are tracked so that the listener can tell when the last batch has answered.
            pendingRequests.add(requestId);
        }
    }

    /**
     * Only the first caller's context is used; later contexts are ignored.
     */
    public static IapManager getInstance(Context context)
    {
        // double-checked locking
        if(instance == null)
        {
            synchronized(IapManager.class)
            {
                if(instance == null) instance = new IapManager(context);
            }
        }
        return instance;
    }

    /**
     * The category and the sku are joined with a dot before the alias lookup, so aliases must be
     * keyed by the dotted form.
     */
    private String buildSku(String category, String sku)
    {
        sku = category+"."+sku;
        if(skuAliases != null && skuAliases.containsKey(sku)) sku = skuAliases.get(sku);
        return context.getPackageName() + "." + sku;
    }

    public void requestPurchaseUpdates(ResultCallback callback)
    {
        // Asks for the full history again; the receipts it returns are appended to the existing
        // list.
        RequestId requestId = PurchasingService.getPurchaseUpdates(true);
        if(callback != null) callbacks.put(requestId, callback);
    }

    /**
     * Run a callback once the product data is loaded: at once when no load is pending, else after
     * the pending load, together with a callback that already waits for it.
     */
    public void whenSkusReady(final Runnable callback)
    {
        if(callback == null) return;

        if(pendingRequests.isEmpty())
        {
            callback.run();
        }
        else
        {
            final Runnable waiting = onSkusLoaded;
            // Earlier waiters run first, then this callback.
            onSkusLoaded = waiting == null ? callback : new Runnable()
            {
                @Override
                public void run()
                {
                    waiting.run();
                    callback.run();
                }
            };
        }
    }

    /**
     * Runs the callback at once if the purchase history is complete, otherwise stores it for the
     * listener. The second check happens under the same lock the listener holds while it sets
     * ready, so a callback is not stored after the listener has already run and cleared onReady.
     */
    public void whenReady(Runnable callback)
    {
        if(callback == null) return;

        if(!ready)
        {
            synchronized(this)
            {
                if(!ready)
                {
                    onReady = callback;
                    return;
                }
            }
            if(!ready) return;
            onReady = null;
        }
        callback.run();
    }

    /**
     * Milliseconds since the epoch of the newest purchase seen, or 0 until one is seen.
     */
    public long getLastPurchaseTime()
    {
        return lastPurchaseTime;
    }

    /**
     * Looks up the same store SKU that buildSku forms; returns null when no product data for it
     * has arrived.
     */
    public String getPrice(String category, String sku)
    {
        if(products == null) return null;
        Product product = products.get(buildSku(category, sku));
        if(product == null) return null;
        return product.getPrice();
    }

    /**
     * Rebuilds a reverse alias map from the catalog on every call so that store SKUs map back to
     * catalog SKUs.
     */
    public Set<String> getOwnedSkus()
    {
        Set<String> skus = new HashSet<>();
        if(receipts == null) return skus;

        skuAliases = GameCatalog.getInstance(context).getAmazonSkuMap();

        Map<String, String> reverseAliases = new HashMap<>();
        for(String alias: skuAliases.keySet()) reverseAliases.put(skuAliases.get(alias), alias);

        synchronized(this)
        {
            for(Receipt receipt : receipts)
            {
                if(receipt.isCanceled() || receipt.getProductType() == ProductType.CONSUMABLE)
                    continue;
                // This removes every occurrence of the prefix, not only the leading one. For
                // example, "com.telvotia.o.game.dlc" becomes "game.dlc".
                String sku = receipt.getSku().replace(packageName+".", "");
                // A store alias is turned back into the catalog SKU that maps to it.
                if(reverseAliases.containsKey(sku)) sku = reverseAliases.get(sku);
                skus.add(sku);
            }
        }

        // also treat overridden purchases as owned
        skus.addAll(PurchaseOverrideManager.getInstance(context).getOverriddenIds());
        return skus;
    }

    /**
     * Returns all information in the receipt that is stored.
     * <p/>
     * Map values are organized by SKU.
     */
    public Map<String, Map<String, String>> getReceiptsJson()
    {
        Map<String, Map<String, String>> resultMap = new HashMap<>();
        try
        {
            synchronized(this)
            {
                // Unlike getOwnedSkus, this loop includes canceled and consumable receipts and
                // does not reverse aliases.
                for(Receipt receipt : receipts)
                {
                    String sku = receipt.getSku().replace(packageName+".", "");
                    // Keeps the part of the SKU before its first dot; "game.dlc" goes into the
                    // "game" group under the key "game.dlc".
                    String baseGame = sku.replaceFirst("\\..*$", "");
                    Map<String, String> receiptMap;
                    if(resultMap.containsKey(baseGame)) receiptMap = resultMap.get(baseGame);
                    else
                    {
                        receiptMap = new HashMap<>();
                        resultMap.put(baseGame, receiptMap);
                    }
                    JSONObject receiptJson = receipt.toJSON();
                    receiptJson.put("userId", userId);
                    // True when the licensing SDK reports its mode name as SANDBOX.
                    receiptJson.put("sandbox", AppstoreSDKModes.SANDBOX.name().equals(LicensingService.getAppstoreSDKMode()));
                    receiptMap.put(sku, receiptJson.toString());
                }
            }
        }
        catch(JSONException e)
        {
            // The JSON error is wrapped as an unchecked exception, so callers do not declare it.
            throw new RuntimeException(e);
        }
        return resultMap;
    }

    /**
     * Tries to purchase a game DLC.
     *
     * @param category the category prefix of the SKU
     * @param sku      the SKU to buy
     */
    public void purchase(String category, String sku, ResultCallback callback)
    {
        // The result arrives in onPurchaseResponse; the callback receives true for SUCCESSFUL or
        // ALREADY_PURCHASED.
        RequestId id = PurchasingService.purchase(buildSku(category, sku));
        if(callback != null) callbacks.put(id, callback);
    }

    public void reloadProducts(Runnable callback)
    {
        // Replaces rather than chains any waiting callback; a null callback leaves the waiting one
        // in place.
        if(callback != null) onSkusLoaded = callback;
        loadProducts();
    }

    private class PurchaseListener implements PurchasingListener, LicensingListener
    {
        private void finishRequest(RequestId id, boolean result)
        {
            // Removing the entry makes each callback fire at most once.
            ResultCallback callback = callbacks.remove(id);
            if(callback != null) callback.onResult(result);
        }

        @Override
        public void onLicenseCommandResponse(LicenseResponse licenseResponse)
        {
            Log.v(TAG, "onLicenseCommandResponse " + licenseResponse);
            Log.v(TAG, "getAppstoreSDKMode " + LicensingService.getAppstoreSDKMode());
        }

        @Override
        public void onProductDataResponse(ProductDataResponse response)
        {
            Log.v(TAG, "onProductDataResponse " + response);
            Map<String, Product> productData = response.getProductData();
            if(productData != null) products.putAll(productData);

            // Only the response that empties the pending set goes on to the missing-SKU check and
            // the callback.
            pendingRequests.remove(response.getRequestId());
            if(pendingRequests.isEmpty())
            {
                List<String> skus = GameCatalog.getInstance(context).getPurchaseSkus();
                // The check runs only when there are fewer products than catalog SKUs, and it only
                // logs.
                if(products.size() < skus.size())
                {
                    List<String> missing = new ArrayList<>();
                    for(String sku : skus)
                    {
                        // use aliased names to compare to the amazon-sdk db
                        if(skuAliases.containsKey(sku)) sku = skuAliases.get(sku);
                        if(!products.containsKey(packageName + "." + sku)) missing.add(sku);
                    }
                    Log.e(TAG, "Missing SKUs: " + missing);
                }

                if(onSkusLoaded != null)
                {
                    Runnable callback = onSkusLoaded;
                    // The field is cleared before the callback runs, so a callback that registers
                    // a new one does not have it erased.
                    onSkusLoaded = null;
                    callback.run();
                }
            }
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse response)
        {
            Log.v(TAG, "onPurchaseResponse " + response);
            boolean result = (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL ||
                    response.getRequestStatus() == PurchaseResponse.RequestStatus.ALREADY_PURCHASED);
            Receipt receipt = response.getReceipt();

            // Consumables are not stored, so they never count as owned or move lastPurchaseTime.
            if(result && receipt.getProductType() != ProductType.CONSUMABLE)
            {
                userId = response.getUserData().getUserId();
                synchronized(IapManager.this)
                {
                    lastPurchaseTime = receipt.getPurchaseDate().getTime();
                    receipts.add(receipt);
                }
            }

            // The caller's callback runs before fulfillment is reported.
            finishRequest(response.getRequestId(), result);

            if(result)
            {
                // Fulfillment is reported for every successful purchase, consumables included.
                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
            }
        }

        @Override
        public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse updates)
        {
            Log.v(TAG, "onPurchaseUpdatesResponse " + updates);
            boolean status = updates.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL;

            if(status)
            {
                userId = updates.getUserData().getUserId();
                synchronized(IapManager.this)
                {
                    for(Receipt receipt : updates.getReceipts())
                    {
                        if(!receipt.isCanceled())
                        {
                            receipts.add(receipt);
                            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                            // Only ENTITLED receipts move the timestamp, and only forward.
                            if(receipt.getProductType() == ProductType.ENTITLED && lastPurchaseTime < receipt.getPurchaseDate().getTime())
                            {
                                lastPurchaseTime = receipt.getPurchaseDate().getTime();
                            }
                        }
                    }
                    if(updates.hasMore())
                    {
                        // Fetches the next page without reset. The callback for this page is
                        // handed to the request for the next page, so the caller hears back only
                        // when the last page arrives.
                        callbacks.put(PurchasingService.getPurchaseUpdates(false), new ResultCallback()
                        {
                            @Override
                            public void onResult(boolean success)
                            {
                                finishRequest(updates.getRequestId(), success);
                            }
                        });
                        // Returning here keeps ready false until the final page.
                        return;
                    }
                    ready = true;
                    // Runs while holding the lock that whenReady checks, so a waiting callback
                    // runs exactly once.
                    if(onReady != null) onReady.run();
                    // A later full update must not run the same callback again.
                    onReady = null;
                }
            }

            // On a failed status, ready stays false and any stored onReady callback keeps waiting.
            finishRequest(updates.getRequestId(), status);
        }

        @Override
        public void onUserDataResponse(UserDataResponse response)
        {
            Log.v(TAG, "onUserDataResponse " + response);
            userId = response.getUserData().getUserId();
        }
    }
}
