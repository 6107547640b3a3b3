/*
 * Gives one process-wide Room database for the entries table, created lazily with double-checked
 * locking on a volatile field. It is bound to the application context so no activity is retained,
 * and Room's default forbids queries on the main thread.
 */
package com.lanrador.choicescript.room;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.storage.EntryDao;

public abstract class EntryDatabase extends RoomDatabase {
    private static volatile EntryDatabase instance;

    public static EntryDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (EntryDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), EntryDatabase.class, "entry_room_database").build();
                }
            }
        }
        return instance;
    }

    public abstract EntryDao entryDao();
}
