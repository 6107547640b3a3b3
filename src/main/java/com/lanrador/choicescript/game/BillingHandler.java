package com.lanrador.choicescript.game;

/**
 * Interface to allow easy translation between Android and Amazon's billing code.
 */
interface BillingHandler {
    boolean isPurchased(String productId);

    void prepare();

    long getLastUpdated();

    void restorePurchases();

    void forceRestoreTransactions();

    void onStart();

    void onStop();
}
