/*
 * Implements EntryDao on a Room database over the entries table, which has string key and value
 * columns. Each write runs inside a transaction on __db, and setTransactionSuccessful is called
 * only after the statement succeeds, so a throw rolls the write back. The insert adapter and the
 * delete statement are built once in the constructor and reused. Each read acquires a pooled
 * RoomSQLiteQuery and releases it together with the cursor in finally.
 */
package app.storage;

import android.database.Cursor;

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

public final class EntryDaoImpl implements EntryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<StoredItem> __insertionAdapterOfStoredItem;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByKey;

  public EntryDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStoredItem = new EntityInsertionAdapter<StoredItem>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE: an insert that conflicts with an existing row on a unique constraint
        // replaces that row instead of failing.
        return "INSERT OR REPLACE INTO `entries` (`key`,`value`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StoredItem value) {
        // A null key or value is bound as SQL NULL rather than passed to bindString.
        if (value.getKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getKey());
        }
        if (value.getValue() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getValue());
        }
      }
    };
    // SharedSQLiteStatement keeps one compiled statement for reuse; acquire hands it out and
    // release returns it.
    this.__preparedStmtOfDeleteByKey = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM entries WHERE key = ?";
        return _query;
      }
    };
  }

  /**
   * No type converters are needed, since both columns are plain strings.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final StoredItem item) {
    // Room check that rejects this blocking call from inside a suspending (coroutine) transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfStoredItem.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByKey(final String key) {
    __db.assertNotSuspendingTransaction();
    // _stmt is taken before the try and handed back to the same object in finally, after
    // __db.endTransaction(), so it is returned even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByKey.acquire();
    if (key == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, key);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByKey.release(_stmt);
    }
  }

  @Override
  public StoredItem findByKey(final String key) {
    // LIMIT 1 reads at most one row. With no match, moveToFirst fails and the method returns null.
    final String _sql = "SELECT * FROM entries WHERE key = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null key binds NULL, and `key = NULL` is never true in SQL, so the lookup then finds
    // nothing and returns null.
    if (key == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, key);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Both lookups throw if the column is missing from the result, rather than returning -1.
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final StoredItem _result;
      if(_cursor.moveToFirst()) {
        _result = new StoredItem();
        final String _tmpKey;
        if (_cursor.isNull(_cursorIndexOfKey)) {
          _tmpKey = null;
        } else {
          _tmpKey = _cursor.getString(_cursorIndexOfKey);
        }
        _result.setKey(_tmpKey);
        final String _tmpValue;
        if (_cursor.isNull(_cursorIndexOfValue)) {
          _tmpValue = null;
        } else {
          _tmpValue = _cursor.getString(_cursorIndexOfValue);
        }
        _result.setValue(_tmpValue);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the statement in finally returns the query to Room's pool
      // even when reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<String> getAllKeys() {
    final String _sql = "SELECT key FROM entries";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Sized from the cursor's row count; an empty table gives an empty list, never null.
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _tmp;
        // Column 0 is the only selected column, key; a NULL key is added as a null element.
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(0);
        }
        _result.add(_tmp);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
