package app.storage;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import o0.l_2;

/**
 * Reads and writes the `favorites` table. created is stored as an integer of epoch milliseconds.
 */
public final class FavoriteDaoImpl implements FavoriteDao {
  private final RoomDatabase __db;

  private final o0.f_2<Favorite> __insertionAdapterOfFavorite;

  private final l_2 __preparedStmtOfDeleteByGameId;

  public FavoriteDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFavorite = new o0.f_2<Favorite>(__db) {
      @Override
      public String d() {
        // OR REPLACE means saving a gameId that conflicts with an existing row replaces that row,
        // including its created value.
        return "INSERT OR REPLACE INTO `favorites` (`gameId`,`created`) VALUES (?,?)";
      }

      @Override
      public void g(s0.k_2 stmt, Favorite value) {
        if (value.getGameId() == null) {
          stmt.D(1);
        } else {
          stmt.p(1, value.getGameId());
        }
        // A null created date gives a null Long here and takes the first branch.
        final Long _tmp;
        _tmp = DateConverters.dateToTimestamp(value.getCreated());
        if (_tmp == null) {
          stmt.D(2);
        } else {
          stmt.a0(2, _tmp);
        }
      }
    };
    this.__preparedStmtOfDeleteByGameId = new l_2(__db) {
      @Override
      public String d() {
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
    __db.d();
    __db.e();
    try {
      __insertionAdapterOfFavorite.h(favorite);
      __db.C();
    } finally {
      __db.i();
    }
  }

  @Override
  public void deleteByGameId(final String gameId) {
    __db.d();
    final s0.k_2 _stmt = __preparedStmtOfDeleteByGameId.a();
    if (gameId == null) {
      _stmt.D(1);
    } else {
      _stmt.p(1, gameId);
    }
    __db.e();
    try {
      _stmt.w();
      __db.C();
    } finally {
      __db.i();
      __preparedStmtOfDeleteByGameId.f(_stmt);
    }
  }

  @Override
  public List<Favorite> getAll() {
    // Sorted ascending by created. SQLite sorts NULL values first in ascending order.
    final String _sql = "SELECT * FROM favorites ORDER BY created";
    final o0.k_2 _statement = o0.k_2.r(_sql, 0);
    __db.d();
    final Cursor _cursor = q0.c_2.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfGameId = q0.b_2.e(_cursor, "gameId");
      final int _cursorIndexOfCreated = q0.b_2.e(_cursor, "created");
      // Columns are looked up by name, and capacity is sized to the row count.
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
        // Checking isNull first stops a NULL column from being read as timestamp 0. It becomes a
        // null Date instead.
        if (_cursor.isNull(_cursorIndexOfCreated)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfCreated);
        }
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
