/*
 * Contract for stored purchase overrides: observe all, insert one, delete all.
 */
package app.storage;

import androidx.lifecycle.LiveData;

import java.util.List;

public interface PurchaseOverrideDao {

    LiveData<List<PurchaseOverride>> getAll();

    void insert(PurchaseOverride purchaseOverride);

    void deleteAll();
}
