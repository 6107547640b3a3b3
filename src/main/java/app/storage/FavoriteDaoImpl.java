/*
 * Implements FavoriteDao on Room over the favorites table. Its created column holds the Date as
 * epoch milliseconds, converted through DateConverters in both directions. Inserts and deletes
 * each run in their own transaction, which commits only if the statement completes. getAll reads
 * every row into a new list, oldest created first.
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
import java.util.Date;
import java.util.List;

public final class FavoriteDaoImpl implements FavoriteDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Favorite> __insertionAdapterOfFavorite;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByGameId;

  public FavoriteDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFavorite = new EntityInsertionAdapter<Favorite>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes re-adding a favourite that conflicts on a unique column overwrite the
        // old row, including its created value, instead of failing.
        return "INSERT OR REPLACE INTO `favorites` (`gameId`,`created`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Favorite value) {
        if (value.getGameId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getGameId());
        }
        final Long _tmp;
        // A null created date becomes a null Long and is bound as NULL. Otherwise the millisecond
        // count is bound, so a Date of 1000 ms binds 1000.
        _tmp = DateConverters.dateToTimestamp(value.getCreated());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
      }
    };
    this.__preparedStmtOfDeleteByGameId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM favorites WHERE gameId = ?";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final Favorite favorite) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfFavorite.insert(favorite);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByGameId(final String gameId) {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released in finally after endTransaction, so the shared
    // statement goes back even when the delete throws. A null gameId binds NULL, which `=` never
    // matches, so no row is deleted.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByGameId.acquire();
    if (gameId == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, gameId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByGameId.release(_stmt);
    }
  }

  @Override
  public List<Favorite> getAll() {
    // ORDER BY created sorts in ascending order, and SQLite puts NULL created values first.
    final String _sql = "SELECT * FROM favorites ORDER BY created";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfGameId = CursorUtil.getColumnIndexOrThrow(_cursor, "gameId");
      final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
      // Each row becomes a new Favorite; an empty table yields an empty list.
      final List<Favorite> _result = new ArrayList<Favorite>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Favorite _item;
        final String _tmpGameId;
        if (_cursor.isNull(_cursorIndexOfGameId)) {
          _tmpGameId = null;
        } else {
          _tmpGameId = _cursor.getString(_cursorIndexOfGameId);
        }
        final Date _tmpCreated;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfCreated)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfCreated);
        }
        // A NULL created column stays null through timestampToDate, so that Favorite has a null
        // date.
        _tmpCreated = DateConverters.timestampToDate(_tmp);
        _item = new Favorite(_tmpGameId,_tmpCreated);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
