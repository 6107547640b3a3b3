/*
 * Wraps one product id; toString returns it, so logged lists of overrides print as their ids.
 */
package app.storage;

public class PurchaseOverride {

    private final String productId;

    public PurchaseOverride(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return productId;
    }
}
