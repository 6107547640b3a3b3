/*
 * Keeps one process-wide view of purchase overrides, a set of ids of the form gameId.productId.
 * The first getInstance call builds the instance. A background task then fetches the LiveData from
 * the DAO and posts to the main thread to observe it forever, which keeps the query live so its
 * value stays current. Until the first value arrives, getOverriddenIds is empty and isOverridden
 * returns false.
 */
package app.storage;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.lanrador.choicescript.room.PurchaseOverrideDatabase;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PurchaseOverrideManager {
    private static final String TAG = PurchaseOverrideManager.class.getSimpleName();
    /**
     * volatile so that the double-checked lock in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile PurchaseOverrideManager instance;
    private final PurchaseOverrideDao dao;
    private LiveData<List<PurchaseOverride>> cachedOverrides;

    private PurchaseOverrideManager(Context context) {
        dao = PurchaseOverrideDatabase.getInstance(context).purchaseOverrideDao();
    }

    public static PurchaseOverrideManager getInstance(final Context context) {
        if (instance == null) {
            synchronized (PurchaseOverrideManager.class) {
                if (instance == null) {
                    instance = new PurchaseOverrideManager(context);
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(final Void... input) {
                            // getAll only builds the LiveData; its query runs once the LiveData
                            // has an active observer.
                            instance.cachedOverrides = instance.dao.getAll();
                            // Observe the overrides on the main thread
                            (new Handler(context.getMainLooper())).post(new Runnable() {
                                @Override
                                public void run() {
                                    // observeForever must be called on the main thread, hence the
                                    // post. The observer is never removed, so the LiveData stays
                                    // active for the life of the process.
                                    instance.cachedOverrides.observeForever(new Observer<List<PurchaseOverride>>() {
                                        @Override
                                        public void onChanged(List<PurchaseOverride> purchaseOverrides) {
                                            Log.v(TAG, "onChanged " + purchaseOverrides.size() + " " + purchaseOverrides);
                                        }
                                    });
                                }
                            });
                            return null;
                        }
                    }.execute();
                }
            }
        }
        return instance;
    }

    public void addOverride(String gameProductId) {
        dao.insert(new PurchaseOverride(gameProductId));
    }

    public void clearOverrides() {
        dao.deleteAll();
    }

    /**
     * Copies the latest cached list into a new set, dropping duplicates; it never reads the
     * database itself.
     */
    public Set<String> getOverriddenIds() {
        Set<String> overriddenIds = new HashSet<>();
        if (cachedOverrides != null && cachedOverrides.getValue() != null) {
            for (PurchaseOverride override : cachedOverrides.getValue()) {
                overriddenIds.add(override.getProductId());
            }
        }
        return overriddenIds;
    }

    // Overrides are stored as "<gameId>.<productId>"
    public boolean isOverridden(String gameId, String productId) {
        return getOverriddenIds().contains(gameId + "." + productId);
    }
}
