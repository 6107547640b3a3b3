package app.storage;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import o0.l_2;

/**
 * Reads and writes `purchase_overrides`. The productId field maps to the column gameProductId.
 */
public final class PurchaseOverrideDaoImpl implements PurchaseOverrideDao {
  private final RoomDatabase __db;

  private final o0.f_2<PurchaseOverride> __insertionAdapterOfPurchaseOverride;

  private final l_2 __preparedStmtOfDeleteAll;

  public PurchaseOverrideDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPurchaseOverride = new o0.f_2<PurchaseOverride>(__db) {
      @Override
      public String d() {
        // OR IGNORE means a conflicting insert is dropped and the existing row is kept. This
        // differs from the OR REPLACE used for the other tables.
        return "INSERT OR IGNORE INTO `purchase_overrides` (`gameProductId`) VALUES (?)";
      }

      @Override
      public void g(s0.k_2 stmt, PurchaseOverride value) {
        if (value.getProductId() == null) {
          stmt.D(1);
        } else {
          stmt.p(1, value.getProductId());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new l_2(__db) {
      @Override
      public String d() {
        // There is no WHERE clause, so every row is deleted.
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
    __db.d();
    __db.e();
    try {
      __insertionAdapterOfPurchaseOverride.h(purchaseOverride);
      __db.C();
    } finally {
      __db.i();
    }
  }

  @Override
  public void deleteAll() {
    __db.d();
    final s0.k_2 _stmt = __preparedStmtOfDeleteAll.a();
    __db.e();
    try {
      _stmt.w();
      __db.C();
    } finally {
      __db.i();
      __preparedStmtOfDeleteAll.f(_stmt);
    }
  }

  @Override
  public LiveData<List<PurchaseOverride>> getAll() {
    final String _sql = "SELECT * from purchase_overrides";
    final o0.k_2 _statement = o0.k_2.r(_sql, 0);
    return __db.l().e(new String[]{"purchase_overrides"}, false, new Callable<List<PurchaseOverride>>() {
      @Override
      public List<PurchaseOverride> call() throws Exception {
        // This callable may run many times. Each call opens and closes its own cursor but reuses
        // the same _statement.
        final Cursor _cursor = q0.c_2.b(__db, _statement, false, null);
        try {
          final int _cursorIndexOfProductId = q0.b_2.e(_cursor, "gameProductId");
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

      // _statement is released only when the callable is finalized, not after each call, because
      // later calls still use it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
