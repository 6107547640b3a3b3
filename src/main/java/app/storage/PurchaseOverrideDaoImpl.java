/*
 * Implements PurchaseOverrideDao on Room over the purchase_overrides table. Its single
 * gameProductId column maps to PurchaseOverride's product id. Insert and deleteAll each run in a
 * transaction that commits only when the statement completes. getAll returns LiveData that reruns
 * its query whenever Room's invalidation tracker sees purchase_overrides change, so observers get
 * a fresh list after each insert or delete.
 */
package app.storage;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class PurchaseOverrideDaoImpl implements PurchaseOverrideDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PurchaseOverride> __insertionAdapterOfPurchaseOverride;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public PurchaseOverrideDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPurchaseOverride = new EntityInsertionAdapter<PurchaseOverride>(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE: an id that conflicts with an existing row on a unique constraint is skipped
        // silently, so adding it again does not fail.
        return "INSERT OR IGNORE INTO `purchase_overrides` (`gameProductId`) VALUES (?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PurchaseOverride value) {
        if (value.getProductId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getProductId());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM purchase_overrides";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final PurchaseOverride purchaseOverride) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPurchaseOverride.insert(purchaseOverride);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // There are no arguments to bind. The DELETE has no WHERE clause, so it clears every row, and
    // the statement is released in finally even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public LiveData<List<PurchaseOverride>> getAll() {
    final String _sql = "SELECT * from purchase_overrides";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The tracker watches only purchase_overrides, and false means the query does not run inside a
    // transaction. The Callable runs again on each invalidation while the LiveData is active.
    return __db.getInvalidationTracker().createLiveData(new String[]{"purchase_overrides"}, false, new Callable<List<PurchaseOverride>>() {
      @Override
      public List<PurchaseOverride> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "gameProductId");
          // Each run builds a new list from the current rows; an empty table gives an empty list.
          final List<PurchaseOverride> _result = new ArrayList<PurchaseOverride>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PurchaseOverride _item;
            final String _tmpProductId;
            if (_cursor.isNull(_cursorIndexOfProductId)) {
              _tmpProductId = null;
            } else {
              _tmpProductId = _cursor.getString(_cursorIndexOfProductId);
            }
            _item = new PurchaseOverride(_tmpProductId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query object is released only when the Callable is garbage collected. Each rerun of
      // call() reuses _statement, so it cannot be released after one run.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
