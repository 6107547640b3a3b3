/*
 * Implements EntryDatabase for Room: it lazily creates the single EntryDaoImpl, supplies the open
 * helper that creates, validates and drops the entries table, and wipes the table on request. Room
 * calls createOpenHelper and createInvalidationTracker while building the database. The delegate's
 * callbacks then run as SQLite creates, migrates or opens the file, and each forwards to the
 * callbacks registered on the builder. The table keys rows by a non-null text key with a nullable
 * text value.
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

import app.storage.EntryDao;
import app.storage.EntryDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class EntryDatabase_Impl extends EntryDatabase {
    private volatile EntryDao _entryDao;

    /**
     * Double-checked locking on this, with a volatile field, creates the DAO once even when
     * threads race; later calls skip the lock.
     */
    @Override
    public EntryDao entryDao() {
        if (_entryDao != null) {
            return _entryDao;
        } else {
            synchronized(this) {
                if(_entryDao == null) {
                    _entryDao = new EntryDaoImpl(this);
                }
                return _entryDao;
            }
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only the entries table is observed; there are no shadow tables or views, so both maps
        // stay empty.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "entries");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Schema version is 1. The first hash string must equal the identity_hash that
        // createAllTables() writes into room_master_table, so a schema change has to update both.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {

            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `entries` (`key` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`key`))");
                // room_master_table holds a single row with id 42, whose hash RoomOpenHelper
                // compares on open to detect a schema mismatch.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '33b0559bdc8fe1befd1a1927fc3f3caa')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `entries`");
                if (EntryDatabase_Impl.this.mCallbacks != null) {
                    final int _size = EntryDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        EntryDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                if (EntryDatabase_Impl.this.mCallbacks != null) {
                    final int _size = EntryDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        EntryDatabase_Impl.this.mCallbacks.get(_i).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The database reference and invalidation tracker are set before the registered
                // callbacks run, so a callback that queries finds the database ready.
                EntryDatabase_Impl.this.mDatabase = db;
                EntryDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (EntryDatabase_Impl.this.mCallbacks != null) {
                    final int _size = EntryDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        EntryDatabase_Impl.this.mCallbacks.get(_i).onOpen(db);
                    }
                }
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Drops triggers left for full-text tables before a migration runs.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Builds the expected shape: key is TEXT, not null and the first primary-key
                // column; value is nullable TEXT outside the key; there are no foreign keys or
                // indices.
                final HashMap<String, TableInfo.Column> _columnsEntries = new HashMap<String, TableInfo.Column>(2);
                _columnsEntries.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, 1));
                _columnsEntries.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysEntries = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesEntries = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoEntries = new TableInfo("entries", _columnsEntries, _foreignKeysEntries, _indicesEntries);
                final TableInfo _existingEntries = TableInfo.read(db, "entries");
                // Any difference from the file's actual table fails validation, with both
                // descriptions in the message.
                if (!_infoEntries.equals(_existingEntries)) {
                    return new RoomOpenHelper.ValidationResult(false, "entries(com.lanrador.choicescript.room.Entry).\n"
                            + " Expected:\n" + _infoEntries + "\n"
                            + " Found:\n" + _existingEntries);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "33b0559bdc8fe1befd1a1927fc3f3caa", "6dad392c01aa8704ceba3987828bb178");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public void clearAllTables() {
        // Room's main-thread guard applies here because this database's builder does not allow
        // main-thread queries.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `entries`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped when an outer transaction
            // is still open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // No auto migrations and no specs are needed for this schema.
        return Arrays.asList();
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Registers the converter classes the DAO declares, keyed by the DAO interface.
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(EntryDao.class, EntryDaoImpl.getRequiredConverters());
        return _typeConvertersMap;
    }
}
