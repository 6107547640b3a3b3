/*
 * Wraps the Play Billing client in a process-wide singleton that loads in-app product details,
 * launches purchases, acknowledges and consumes owned items and reports which skus are owned. Work
 * that needs a connected client goes through enqueueWhenConnected, which queues Runnables and
 * drains them through runPendingActions once connection setup finishes. loadSkuDetails merges
 * overlapping requests into one query and passes its result to every waiting listener, after
 * storing the sku-to-details map that the price lookup and purchase flow read. Purchase results
 * arrive in onPurchasesUpdated and go to the callbacks that launchPurchaseFlow registered, each of
 * which is called once and then dropped.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsResponseListener;

import app.storage.PurchaseOverrideManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registered as the client's purchase listener in the constructor, so every billing flow result
 * reaches onPurchasesUpdated.
 */
public class BillingManager implements PurchasesUpdatedListener {
    /**
     * Volatile so that the unlocked first check in getInstance sees either null or a fully
     * constructed manager.
     */
    private static volatile BillingManager instance = null;

    private static final String TAG = BillingManager.class.getSimpleName();

    private final BillingClient billingClient;
    private final Context appContext;

    /**
     * Null until a details query returns response code 0, then replaced by a whole new map keyed
     * by sku. A failed query leaves it null, so later callers trigger another load.
     */
    private Map<String, SkuDetails> skuDetails = null;

    /**
     * Actions waiting for a client connection. An empty list means no connection attempt is in
     * flight; the size check in enqueueWhenConnected relies on this.
     */
    private volatile List<Runnable> pendingActions = new ArrayList<>();
    /**
     * Listeners waiting on the one details query in flight. A non-empty list means a query is
     * already running, so new callers only append. It can hold null, as the constructor passes
     * one.
     */
    private volatile List<SkuDetailsResponseListener> skuDetailsCallbacks = new ArrayList<>();
    /**
     * Callbacks for purchase flows already launched; onPurchasesUpdated empties the list each time
     * it delivers a result.
     */
    private volatile List<PurchaseCallback> purchaseCallbacks = new ArrayList<>();

    /**
     * Wall-clock milliseconds of the last purchase update with response code 0; 0 means none since
     * the process started.
     */
    private long lastPurchaseTime = 0;

    private BillingManager(Context context) {
        // The application context is kept so the long-lived singleton does not hold on to the
        // Activity or Service that first asked for it.
        appContext = context.getApplicationContext();

        billingClient = BillingClient
                .newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // Request SKU details at start
        loadSkuDetails(null);
    }

    public interface PurchasesResultListener {
        void onPurchasesResult(Purchase.PurchasesResult result);
    }

    /**
     * Only the context from the first call is used; contexts passed on later calls are ignored.
     */
    public static BillingManager getInstance(Context context) {
        // Thread-safe double checked locking singleton pattern.
        if (instance == null) {
            synchronized (BillingManager.class) {
                if (instance == null) {
                    instance = new BillingManager(context);
                }
            }
        }

        return instance;
    }

    /**
     * Starts at most one details query at a time and queues callback to hear its result. Example:
     * the first caller makes the list size 1 and sends the query; a second caller before the
     * response makes it size 2 and only waits.
     */
    private void loadSkuDetails(final SkuDetailsResponseListener callback) {
        boolean firstCallback;

        synchronized (this) {
            // It is critical to add the callback while holding the lock
            //  so that two callbacks are not both treated as firstCallback.
            skuDetailsCallbacks.add(callback);

            // Only make the request once by skipping any callbacks after the first one
            firstCallback = skuDetailsCallbacks.size() <= 1;
        }

        if (firstCallback) {
            // The requested list is kept so the response can be checked for skus the store did not
            // return.
            final List<String> skuList = GameCatalog.getInstance(appContext).getPurchaseSkus();
            final SkuDetailsParams params = SkuDetailsParams
                    .newBuilder()
                    .setType("inapp")
                    .setSkusList(skuList)
                    .build();

            SkuDetailsResponseListener skuDetailsCallback = new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(
                        BillingResult billingResult,
                        List<SkuDetails> skuDetails) {
                    int responseCode = billingResult.getResponseCode();

                    Log.v(TAG, "onSkuDetailsResponse " + responseCode + " " + skuDetails);

                    // 0 is the library's OK code. On any other code the stored map is left as it
                    // was, possibly still null.
                    if (responseCode == 0) {
                        Map<String, SkuDetails> skuDetailsMap = new HashMap<>();

                        for (SkuDetails details : skuDetails) {
                            skuDetailsMap.put(details.getSku(), details);
                        }

                        BillingManager.this.skuDetails = skuDetailsMap;

                        // Example: 5 skus requested and 3 returned gives a map of size 3, so the 2
                        // absent skus are logged.
                        if (BillingManager.this.skuDetails.size() < skuList.size()) {
                            List<String> missingSkus = new ArrayList<>();

                            for (String sku : skuList) {
                                if (!BillingManager.this.skuDetails.containsKey(sku)) {
                                    missingSkus.add(sku);
                                }
                            }

                            Log.e(TAG, "Missing SKUs: " + missingSkus);
                        }
                    }

                    // Waiters are called on failure too, with the same result, so none of them
                    // waits forever. The list is copied and cleared before the calls, so a
                    // loadSkuDetails made during or after them starts a fresh query.
                    List<SkuDetailsResponseListener> callbacks;

                    synchronized (this) {
                        callbacks = new ArrayList<>(skuDetailsCallbacks);
                        skuDetailsCallbacks.clear();
                    }

                    for (SkuDetailsResponseListener callback : callbacks) {
                        // Skips the null entry queued by the constructor's load.
                        if (callback != null) {
                            callback.onSkuDetailsResponse(billingResult, skuDetails);
                        }
                    }
                }
            };

            // When the client is not connected, the query waits in the pending queue until
            // connection setup finishes.
            if (!billingClient.isReady())
                enqueueWhenConnected(new Runnable() {
                    @Override
                    public void run() {
                        billingClient.querySkuDetailsAsync(params, skuDetailsCallback);
                    }
                });
            else
                billingClient.querySkuDetailsAsync(params, skuDetailsCallback);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();

        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onPurchasesUpdated() " + responseCode + " " + purchases);
        }

        // Only a successful update moves the timestamp; cancellations and errors leave it
        // unchanged.
        if (responseCode == 0) {
            lastPurchaseTime = System.currentTimeMillis();
        }

        List<PurchaseCallback> callbacks;

        // Copying and clearing means each registered callback receives exactly one result, while a
        // flow launched during these calls registers in the now empty list.
        synchronized (this) {
            callbacks = new ArrayList<>(purchaseCallbacks);
            purchaseCallbacks.clear();
        }

        for (PurchaseCallback callback : callbacks) {
            // Each callback is guarded separately so an exception in one does not stop the others
            // from being told.
            try {
                callback.onPurchaseResult(billingResult, purchases);
            } catch (Exception e) {
                Log.e(TAG, "Exception calling back onPurchasesUpdated", e);
            }
        }
    }

    // Runs the action once the SKU details are loaded, loading them first if needed.
    public void runIfSkuDetailsLoaded(Runnable runnable) {
        if (runnable == null) {
            return;
        }

        // The runnable runs on the calling thread here, but on the details response thread when
        // loading is needed.
        if (skuDetails != null) {
            // The sku details are already loaded, you can proceed immediately
            runnable.run();
        } else {
            // The runnable runs whether or not the load succeeded, so it must handle skuDetails
            // still being null.
            loadSkuDetails(new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(
                        BillingResult billingResult,
                        List<SkuDetails> skuDetailsList) {
                    runnable.run();
                }
            });
        }
    }

    /**
     * Queries owned purchases synchronously, which also acknowledges any not yet acknowledged,
     * then consumes the first purchase whose skus include sku. The consume result is only logged;
     * nothing is reported back to the caller.
     */
    public void consumePurchase(final String sku) {
        Purchase.PurchasesResult result = queryAndAcknowledgePurchases();

        List<Purchase> purchases = result.getPurchasesList();

        if (purchases == null) {
            return;
        }

        for (Purchase purchase : purchases) {
            if (purchase.getSkus().contains(sku)) {
                ConsumeParams consumeParams = ConsumeParams
                        .newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        int responseCode = billingResult.getResponseCode();

                        Log.v(TAG, "onConsumeResponse() " + responseCode + " " + purchaseToken);
                    }
                });

                // Only one matching purchase is consumed per call, even if several hold the sku.
                break;
            }
        }
    }

    public long getLastPurchaseTime() {
        return lastPurchaseTime;
    }

    /**
     * Returns the store's formatted price string, or null when details are not loaded or the store
     * did not return this sku.
     */
    public String getSkuPrice(String sku) {
        String price = null;

        if (skuDetails != null) {
            SkuDetails details = skuDetails.get(sku);

            if (details != null) {
                price = details.getPrice();
            }
        }

        return price;
    }

    /**
     * Maps each group, the part of a sku before its first dot, to that group's sku-to-token map.
     * Example: "coins.small" lands under "coins" as {"coins.small": token}; a sku without a dot is
     * its own group. Failed queries give an empty map.
     */
    public Map<String, Map<String, String>> getPurchaseTokensByGroup() {
        Map<String, Map<String, String>> purchaseTokensByGroup = new HashMap<>();

        Purchase.PurchasesResult result = queryAndAcknowledgePurchases();

        if (result != null) {
            if (result.getResponseCode() == 0) {
                List<Purchase> purchases = result.getPurchasesList();

                for (Purchase purchase : purchases) {
                    // 1 is the library's PURCHASED state, so pending purchases are left out.
                    if (purchase.getPurchaseState() == 1) {
                        for (String sku : purchase.getSkus()) {
                            String[] skuExtracted = sku.split("\\.");
                            String group = skuExtracted[0];
                            Map<String, String> purchaseTokens = purchaseTokensByGroup.get(group);

                            if (purchaseTokens == null) {
                                purchaseTokens = new HashMap<>();

                                purchaseTokensByGroup.put(group, purchaseTokens);
                            }

                            purchaseTokens.put(sku, purchase.getPurchaseToken());
                        }
                    }
                }
            }
        }

        return purchaseTokensByGroup;
    }

    /**
     * Copies and clears the queue under the lock, then runs the actions outside it, so an action
     * that queues more work neither changes the list being iterated nor runs in this pass.
     */
    private void runPendingActions() {
        List<Runnable> actions;

        synchronized (this) {
            // Copy the pending actions to a new list
            actions = new ArrayList<>(pendingActions);

            // Clear the pending actions
            pendingActions.clear();
        }

        // Perform the actions
        for (Runnable action : actions) {
            action.run();
        }
    }

    /**
     * Queues action and, only for the first action in an empty queue, runs the queue at once if
     * the client is ready and starts a connection whose setup callback drains the queue.
     */
    private void enqueueWhenConnected(Runnable action) {
        boolean addedFirstAction;

        synchronized (this) {
            // Enqueue pending actions until the billing client is ready to process them
            pendingActions.add(action);

            // Only make the request once by skipping any actions after the first one
            addedFirstAction = pendingActions.size() <= 1;
        }

        // Later callers rely on the connection attempt the first caller already started.
        if (!addedFirstAction) {
            return;
        }

        if (billingClient.isReady()) {
            // The client may have become ready in the meantime; run the queued actions now.
            runPendingActions();
        }

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();

                Log.v(TAG, "start() startConnection() onBillingSetupFinished() " + responseCode);

                // Perform the pending actions now that the billing client is ready
                runPendingActions();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged; the next enqueued action starts a new connection.
                Log.w(TAG, "start() startConnection() onBillingServiceDisconnected()");
            }
        });
    }

    /**
     * Requires skuDetails to be loaded; an unknown sku is reported to the callback at once without
     * starting a flow.
     */
    private void launchPurchaseFlow(Activity activity, String sku, PurchaseCallback callback) {
        SkuDetails details = skuDetails.get(sku);

        if (details == null) {
            // Response code 4: the item is not available
            callback.onPurchaseResult(BillingResult.newBuilder().setResponseCode(4).build(), null);
        } else {
            BillingFlowParams flowParams = BillingFlowParams
                    .newBuilder()
                    .setSkuDetails(details)
                    .build();

            // The callback is registered before the flow launches so a fast result cannot reach
            // onPurchasesUpdated before it is in the list.
            synchronized (this) {
                // Keep the callback so onPurchasesUpdated can deliver the result to it.
                purchaseCallbacks.add(callback);
            }

            billingClient.launchBillingFlow(activity, flowParams);
        }
    }

    /**
     * Loads details first when needed, then launches the flow; callback gets exactly one result
     * either way.
     */
    public void launchPurchase(
            final Activity activity,
            final String sku,
            final PurchaseCallback callback) {
        if (skuDetails == null) {
            // If the sku details are not yet loaded we need to load them and
            //  then launch the purchase flow.
            loadSkuDetails(new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(
                        BillingResult billingResult,
                        List<SkuDetails> skuDetailsList) {

                    // Still null after the response means the details query failed, so that
                    // query's result goes to the callback instead of a flow.
                    if (skuDetails == null) {
                        callback.onPurchaseResult(billingResult, null);
                    } else {
                        launchPurchaseFlow(activity, sku, callback);
                    }
                }
            });

        } else {
            // Since the sku details are already loaded,
            //  launch the purchase flow immediately.
            launchPurchaseFlow(activity, sku, callback);
        }
    }

    /**
     * Returns purchased skus together with those listed by PurchaseOverrideManager; pending
     * purchases are left out.
     */
    public Set<String> getOwnedSkus() {
        Set<String> ownedSkus = new HashSet<>();

        Purchase.PurchasesResult result = queryAndAcknowledgePurchases();
        List<Purchase> purchases = result.getPurchasesList();

        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == 1) {
                    ownedSkus.addAll(purchase.getSkus());
                }
            }
        }

        Set<String> overriddenSkus = PurchaseOverrideManager.getInstance(appContext)
                .getOverriddenIds();

        ownedSkus.addAll(overriddenSkus);

        return ownedSkus;
    }

    /**
     * When the client is not connected, joins or starts a details load to bring up the connection,
     * then queries purchases in its callback.
     */
    public void queryPurchases(final PurchasesResultListener listener) {
        if (!billingClient.isReady()) {
            loadSkuDetails(new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(
                        BillingResult billingResult,
                        List<SkuDetails> skuDetailsList) {
                    listener.onPurchasesResult(billingClient.queryPurchases("inapp"));
                }
            });
        } else {
            listener.onPurchasesResult(billingClient.queryPurchases("inapp"));
        }
    }

    /**
     * Queries the client's purchase list synchronously and acknowledges each unacknowledged
     * purchase asynchronously, returning before those acknowledgements finish; their results are
     * only logged.
     */
    public Purchase.PurchasesResult queryAndAcknowledgePurchases() {
        Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");

        if (result.getPurchasesList() != null) {
            for (Purchase purchase : result.getPurchasesList()) {
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams params = AcknowledgePurchaseParams
                            .newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

                    billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            Log.v(TAG, "acknowledge result: " + billingResult);
                        }
                    });
                }
            }
        }

        return result;
    }

    /**
     * Always joins or starts a details query, even when details are already loaded, and runs
     * onReady after its response whatever the result.
     */
    public void onSkuDetailsReady(final Runnable onReady) {
        loadSkuDetails(new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(
                    BillingResult billingResult,
                    List<SkuDetails> skuDetailsList) {
                if (onReady != null) {
                    onReady.run();
                }
            }
        });
    }
}
