/*
 * Implements FavoriteDatabase for Room, keeping one favorites table keyed by a non-null text
 * gameId with a non-null integer created column. The database lazily builds a single
 * FavoriteDaoImpl. createOpenHelper supplies a delegate whose callbacks create, drop, validate and
 * open the schema, passing each event on to the callbacks registered with the builder.
 * clearAllTables empties the table and compacts the file. Room invokes createOpenHelper and
 * createInvalidationTracker while it builds the instance.
 */
package com.lanrador.choicescript.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.storage.FavoriteDao;
import app.storage.FavoriteDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FavoriteDatabase_Impl extends FavoriteDatabase {
    private volatile FavoriteDao _favoriteDao;

    /**
     * The volatile field is checked outside the lock and again inside it, so only one DAO is built
     * when threads race, and later calls take no lock.
     */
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
    protected InvalidationTracker createInvalidationTracker() {
        // The tracker watches the favorites table alone; the empty maps mean there are no shadow
        // tables and no views.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "favorites");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Schema version is 1. The first hash string must equal the identity_hash that
        // createAllTables() writes into room_master_table, so a schema change has to update both.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {

            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // gameId is the whole primary key, so a game appears at most once; created must
                // always be given.
                db.execSQL("CREATE TABLE IF NOT EXISTS `favorites` (`gameId` TEXT NOT NULL, `created` INTEGER NOT NULL, PRIMARY KEY(`gameId`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The fixed row with id 42 stores the identity hash, which is checked against the
                // helper's expected hash each time the file opens.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0a1681205c07e197e8df4ca058c10ff5')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `favorites`");
                if (FavoriteDatabase_Impl.this.mCallbacks != null) {
                    final int _size = FavoriteDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        FavoriteDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                if (FavoriteDatabase_Impl.this.mCallbacks != null) {
                    final int _size = FavoriteDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        FavoriteDatabase_Impl.this.mCallbacks.get(_i).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // Storing the database and starting the invalidation tracker come first, so
                // registered onOpen callbacks see a usable database.
                FavoriteDatabase_Impl.this.mDatabase = db;
                FavoriteDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (FavoriteDatabase_Impl.this.mCallbacks != null) {
                    final int _size = FavoriteDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        FavoriteDatabase_Impl.this.mCallbacks.get(_i).onOpen(db);
                    }
                }
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Clears leftover full-text sync triggers before migration steps run.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Expected columns: gameId is TEXT, not null, at primary-key position 1; created
                // is INTEGER, not null, with position 0 meaning outside the key; there are no
                // foreign keys or indices.
                final HashMap<String, TableInfo.Column> _columnsFavorites = new HashMap<String, TableInfo.Column>(2);
                _columnsFavorites.put("gameId", new TableInfo.Column("gameId", "TEXT", true, 1, null, 1));
                _columnsFavorites.put("created", new TableInfo.Column("created", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysFavorites = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesFavorites = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoFavorites = new TableInfo("favorites", _columnsFavorites, _foreignKeysFavorites, _indicesFavorites);
                final TableInfo _existingFavorites = TableInfo.read(db, "favorites");
                // A mismatch with the table read from disk fails validation, putting the expected
                // and found layouts into the message.
                if (!_infoFavorites.equals(_existingFavorites)) {
                    return new RoomOpenHelper.ValidationResult(false, "favorites(com.lanrador.choicescript.room.Favorite).\n"
                            + " Expected:\n" + _infoFavorites + "\n"
                            + " Found:\n" + _existingFavorites);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "0a1681205c07e197e8df4ca058c10ff5", "66d813b343a1b4af8ab0aceae2b9717d");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public void clearAllTables() {
        // Because the builder calls allowMainThreadQueries, this guard lets main-thread calls
        // through.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `favorites`");
            super.setTransactionSuccessful();
        } finally {
            // The transaction ends in finally even when the delete throws; the full WAL checkpoint
            // then flushes the log into the main file.
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM is refused inside a transaction, so it runs only when no outer transaction
            // remains open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // The schema has no auto migrations, so no specs are required either.
        return Arrays.asList();
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Maps the DAO interface to the converter classes its implementation reports.
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(FavoriteDao.class, FavoriteDaoImpl.getRequiredConverters());
        return _typeConvertersMap;
    }
}
