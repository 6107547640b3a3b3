/*
 * Provides the Room-backed SQLite database that holds a single table, purchase_overrides, keyed by
 * a non-null text gameProductId. Room calls createOpenHelper to build the open helper. Its
 * delegate creates the tables on first run, checks the existing schema against the expected one,
 * and passes create, open and destructive-migration events on to any registered callbacks. The DAO
 * is built lazily on first request and then reused. clearAllTables empties the table inside a
 * transaction, then checkpoints and vacuums the file.
 */
package com.lanrador.choicescript.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.storage.PurchaseOverrideDao;
import app.storage.PurchaseOverrideDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchaseOverrideDatabase_Impl extends PurchaseOverrideDatabase {

    /**
     * Volatile so that a DAO stored under the lock is visible to other threads that read this
     * field on the unlocked fast path.
     */
    private volatile PurchaseOverrideDao purchaseOverrideDao;

    @Override
    public PurchaseOverrideDao purchaseOverrideDao() {
        if (this.purchaseOverrideDao != null) {
            return this.purchaseOverrideDao;
        }
        synchronized (this) {
            // The second null check under the lock stops two threads that both saw null from each
            // building their own DAO.
            if (this.purchaseOverrideDao == null) {
                this.purchaseOverrideDao = new PurchaseOverrideDaoImpl(this);
            }
            return this.purchaseOverrideDao;
        }
    }

    @Override // androidx.room.RoomDatabase
    protected InvalidationTracker createInvalidationTracker() {
        // Only purchase_overrides is observed, with no shadow tables or views, so change
        // notifications cover just that table.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), new String[]{"purchase_overrides"});
    }

    @Override // androidx.room.RoomDatabase
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Delegate version 1 is the schema version. RoomOpenHelper compares the stored identity
        // hash against the hash strings passed below when the database opens.
        return configuration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override // androidx.room.RoomOpenHelper.Delegate
            public void createAllTables(SupportSQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `purchase_overrides` (`gameProductId` TEXT NOT NULL, PRIMARY KEY(`gameProductId`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row id 42 of room_master_table records the schema identity hash. On later opens,
                // RoomOpenHelper checks this row against the hash it was given.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd48edbf829217cc734a6fa164347240c')");
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Runs when a destructive migration happens: the table is dropped first, and then
                // each callback's onDestructiveMigration is notified.
                db.execSQL("DROP TABLE IF EXISTS `purchase_overrides`");
                if (PurchaseOverrideDatabase_Impl.this.mCallbacks != null) {
                    int size = PurchaseOverrideDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) PurchaseOverrideDatabase_Impl.this.mCallbacks.get(i)).onDestructiveMigration(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onCreate(SupportSQLiteDatabase db) {
                if (PurchaseOverrideDatabase_Impl.this.mCallbacks != null) {
                    int size = PurchaseOverrideDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) PurchaseOverrideDatabase_Impl.this.mCallbacks.get(i)).onCreate(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onOpen(SupportSQLiteDatabase db) {
                // Stores the open connection and starts the invalidation tracker on it before user
                // callbacks run, so those callbacks find the tracker already set up.
                PurchaseOverrideDatabase_Impl.this.mDatabase = db;
                PurchaseOverrideDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (PurchaseOverrideDatabase_Impl.this.mCallbacks != null) {
                    int size = PurchaseOverrideDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) PurchaseOverrideDatabase_Impl.this.mCallbacks.get(i)).onOpen(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // createAllTables makes no FTS tables, so this finds no FTS triggers to drop for
                // this schema.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                HashMap columns = new HashMap(1);
                // Arguments: column name, SQLite type TEXT, NOT NULL true, first position in the
                // primary key, and no default value.
                columns.put("gameProductId", new TableInfo.Column("gameProductId", "TEXT", true, 1, null, 1));
                TableInfo expected = new TableInfo("purchase_overrides", columns, new HashSet(0), new HashSet(0));
                TableInfo existing = TableInfo.read(db, "purchase_overrides");
                // The schema is valid only if the live table matches exactly: this one column, no
                // foreign keys and no indices. A mismatch returns a message holding both
                // descriptions instead.
                if (expected.equals(existing)) {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                return new RoomOpenHelper.ValidationResult(false, "purchase_overrides(com.lanrador.choicescript.room.PurchaseOverride).\n Expected:\n" + expected + "\n Found:\n" + existing);
            }
        }, "d48edbf829217cc734a6fa164347240c", "a355f98cc9d1e6ebfe48dc90d7fa56cb")).build());
    }

    @Override // androidx.room.RoomDatabase
    public void clearAllTables() {
        // Throws when called on the main thread, because the delete and VACUUM below are blocking
        // writes.
        super.assertNotMainThread();
        SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            db.execSQL("DELETE FROM `purchase_overrides`");
            super.setTransactionSuccessful();
        } finally {
            // Runs in finally, so the delete is rolled back if setTransactionSuccessful was never
            // reached.
            super.endTransaction();
            // Flushes the write-ahead log into the main file so that VACUUM can shrink it. VACUUM
            // is skipped while a transaction is still open, for example when the call is nested
            // inside an outer transaction, because VACUUM cannot run inside one.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    @Override // androidx.room.RoomDatabase
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> map) {
        // There are no auto-migrations, so the spec map is ignored.
        return Arrays.asList(new Migration[0]);
    }

    @Override // androidx.room.RoomDatabase
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }

    @Override // androidx.room.RoomDatabase
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap map = new HashMap();
        // Maps the DAO interface to the converters its implementation needs, so Room can check
        // that they were supplied.
        map.put(PurchaseOverrideDao.class, PurchaseOverrideDaoImpl.getRequiredConverters());
        return map;
    }
}
