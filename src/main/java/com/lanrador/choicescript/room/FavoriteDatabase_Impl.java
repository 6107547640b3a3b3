package com.lanrador.choicescript.room;

import androidx.room.f0_2;
import androidx.room.g0_2;
import androidx.room.n_2;

import app.storage.FavoriteDao;
import app.storage.FavoriteDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import s0.g_2;
import s0.h_2;

public final class FavoriteDatabase_Impl extends FavoriteDatabase {
    /**
     * Created lazily once per database. The volatile field plus the lock keep concurrent callers
     * on one instance.
     */
    private volatile FavoriteDao _favoriteDao;

    @Override
    public FavoriteDao favoriteDao() {
        if (_favoriteDao != null) {
            return _favoriteDao;
        } else {
            synchronized(this) {
                if(_favoriteDao == null) {
                    _favoriteDao = new FavoriteDaoImpl(this);
                }
                return _favoriteDao;
            }
        }
    }

    @Override
    protected n_2 g() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // "favorites" is the only table passed here.
        return new n_2(this, _shadowTablesMap, _viewTables, "favorites");
    }

    @Override
    protected h_2 h(androidx.room.h_2 configuration) {
        // Schema version is 1. The first hash string must equal the identity_hash that a() writes
        // into room_master_table, so a schema change has to update both.
        final g0_2 _openCallback = new g0_2(configuration, new g0_2.a_2(1) {

            @Override
            public void a(g_2 db) {
                // `gameId` is the primary key, so each game appears at most once. `created` is a
                // required INTEGER.
                db.o("CREATE TABLE IF NOT EXISTS `favorites` (`gameId` TEXT NOT NULL, `created` INTEGER NOT NULL, PRIMARY KEY(`gameId`))");
                db.o("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.o("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0a1681205c07e197e8df4ca058c10ff5')");
            }

            @Override
            public void b(g_2 db) {
                // Dropping `favorites` discards every stored row.
                db.o("DROP TABLE IF EXISTS `favorites`");
                if (FavoriteDatabase_Impl.this.h != null) {
                    final int _size = FavoriteDatabase_Impl.this.h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((f0_2.b_2) FavoriteDatabase_Impl.this.h.get(_i)).b(db);
                    }
                }
            }

            @Override
            protected void c(g_2 db) {
                if (FavoriteDatabase_Impl.this.h != null) {
                    final int _size = FavoriteDatabase_Impl.this.h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((f0_2.b_2) FavoriteDatabase_Impl.this.h.get(_i)).a(db);
                    }
                }
            }

            @Override
            public void d(g_2 db) {
                FavoriteDatabase_Impl.this.a = db;
                FavoriteDatabase_Impl.this.v(db);
                if (FavoriteDatabase_Impl.this.h != null) {
                    final int _size = FavoriteDatabase_Impl.this.h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((f0_2.b_2) FavoriteDatabase_Impl.this.h.get(_i)).c(db);
                    }
                }
            }

            @Override
            public void e(g_2 db) {
            }

            @Override
            public void f(g_2 db) {
                q0.c_2.a(db);
            }

            @Override
            protected g0_2.b_2 g(g_2 db) {
                // This is the expected shape of `favorites`. `gameId` is TEXT, NOT NULL,
                // primary-key position 1; `created` is INTEGER, NOT NULL, not part of the key.
                final HashMap<String, q0.f_2.a_2> _columnsFavorites = new HashMap<String, q0.f_2.a_2>(2);
                _columnsFavorites.put("gameId", new q0.f_2.a_2("gameId", "TEXT", true, 1, null, 1));
                _columnsFavorites.put("created", new q0.f_2.a_2("created", "INTEGER", true, 0, null, 1));
                final HashSet<q0.f_2.b_2> _foreignKeysFavorites = new HashSet<q0.f_2.b_2>(0);
                final HashSet<q0.f_2.d_2> _indicesFavorites = new HashSet<q0.f_2.d_2>(0);
                final q0.f_2 _infoFavorites = new q0.f_2("favorites", _columnsFavorites, _foreignKeysFavorites, _indicesFavorites);
                final q0.f_2 _existingFavorites = q0.f_2.a(db, "favorites");
                // Any difference in columns, types, nullability or key position from the table
                // actually found fails validation. The message then shows both the expected and
                // the found table.
                if (!_infoFavorites.equals(_existingFavorites)) {
                    return new g0_2.b_2(false, "favorites(com.lanrador.choicescript.room.Favorite).\n"
                            + " Expected:\n" + _infoFavorites + "\n"
                            + " Found:\n" + _existingFavorites);
                }
                return new g0_2.b_2(true, null);
            }
        }, "0a1681205c07e197e8df4ca058c10ff5", "66d813b343a1b4af8ab0aceae2b9717d");
        final h_2.b_2 _sqliteConfig = h_2.b_2.a(configuration.b)
                .c(configuration.c)
                .b(_openCallback)
                .a();
        final h_2 _helper = configuration.a.a(_sqliteConfig);
        return _helper;
    }

    @Override
    public List<p0.b_2> j(Map<Class<? extends p0.a_2>, p0.a_2> autoMigrationSpecs) {
        // No automatic migrations are declared, and the spec set below is empty.
        return Arrays.asList();
    }

    @Override
    public Set<Class<? extends p0.a_2>> o() {
        final HashSet<Class<? extends p0.a_2>> _autoMigrationSpecsSet = new HashSet<Class<? extends p0.a_2>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> p() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Registers the converters FavoriteDaoImpl needs under FavoriteDao.
        _typeConvertersMap.put(FavoriteDao.class, FavoriteDaoImpl.getRequiredConverters());
        return _typeConvertersMap;
    }
}
