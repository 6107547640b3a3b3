package app.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

/** Receives the result of a purchase flow started with BillingManager.launchPurchase. */
public interface PurchaseCallback {
    void onPurchaseResult(BillingResult billingResult, List<Purchase> purchases);
}
