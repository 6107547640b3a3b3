package com.lanrador.choicescript.room;

import androidx.room.f0_2;
import androidx.room.g0_2;
import androidx.room.n_2;

import app.storage.EntryDao;
import app.storage.EntryDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import s0.g_2;
import s0.h_2;

public final class EntryDatabase_Impl extends EntryDatabase {
    /**
     * Created lazily once per database. The volatile field plus the lock keep concurrent callers
     * on one instance.
     */
    private volatile EntryDao _entryDao;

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
    protected n_2 g() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // "entries" is the only table passed here.
        return new n_2(this, _shadowTablesMap, _viewTables, "entries");
    }

    @Override
    protected h_2 h(androidx.room.h_2 configuration) {
        // Schema version is 1. The first hash string must equal the identity_hash that a() writes
        // into room_master_table, so a schema change has to update both.
        final g0_2 _openCallback = new g0_2(configuration, new g0_2.a_2(1) {

            @Override
            public void a(g_2 db) {
                // `key` is a non-null TEXT primary key, and `value` may be null, so each key holds
                // at most one row.
                db.o("CREATE TABLE IF NOT EXISTS `entries` (`key` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`key`))");
                db.o("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.o("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '33b0559bdc8fe1befd1a1927fc3f3caa')");
            }

            @Override
            public void b(g_2 db) {
                // Dropping `entries` discards every stored row.
                db.o("DROP TABLE IF EXISTS `entries`");
                if (EntryDatabase_Impl.this.h != null) {
                    final int _size = EntryDatabase_Impl.this.h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((f0_2.b_2) EntryDatabase_Impl.this.h.get(_i)).b(db);
                    }
                }
            }

            @Override
            protected void c(g_2 db) {
                if (EntryDatabase_Impl.this.h != null) {
                    final int _size = EntryDatabase_Impl.this.h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((f0_2.b_2) EntryDatabase_Impl.this.h.get(_i)).a(db);
                    }
                }
            }

            @Override
            public void d(g_2 db) {
                EntryDatabase_Impl.this.a = db;
                EntryDatabase_Impl.this.v(db);
                if (EntryDatabase_Impl.this.h != null) {
                    final int _size = EntryDatabase_Impl.this.h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((f0_2.b_2) EntryDatabase_Impl.this.h.get(_i)).c(db);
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
                // This is the expected shape of `entries`. `key` is TEXT, NOT NULL, primary-key
                // position 1; `value` is TEXT, nullable, not part of the key.
                final HashMap<String, q0.f_2.a_2> _columnsEntries = new HashMap<String, q0.f_2.a_2>(2);
                _columnsEntries.put("key", new q0.f_2.a_2("key", "TEXT", true, 1, null, 1));
                _columnsEntries.put("value", new q0.f_2.a_2("value", "TEXT", false, 0, null, 1));
                final HashSet<q0.f_2.b_2> _foreignKeysEntries = new HashSet<q0.f_2.b_2>(0);
                final HashSet<q0.f_2.d_2> _indicesEntries = new HashSet<q0.f_2.d_2>(0);
                final q0.f_2 _infoEntries = new q0.f_2("entries", _columnsEntries, _foreignKeysEntries, _indicesEntries);
                final q0.f_2 _existingEntries = q0.f_2.a(db, "entries");
                // Any difference in columns, types, nullability or key position from the table
                // actually found fails validation. The message then shows both the expected and
                // the found table.
                if (!_infoEntries.equals(_existingEntries)) {
                    return new g0_2.b_2(false, "entries(com.lanrador.choicescript.room.Entry).\n"
                            + " Expected:\n" + _infoEntries + "\n"
                            + " Found:\n" + _existingEntries);
                }
                return new g0_2.b_2(true, null);
            }
        }, "33b0559bdc8fe1befd1a1927fc3f3caa", "6dad392c01aa8704ceba3987828bb178");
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
        // Registers the converters EntryDaoImpl needs under EntryDao.
        _typeConvertersMap.put(EntryDao.class, EntryDaoImpl.getRequiredConverters());
        return _typeConvertersMap;
    }
}
