/*
 * Gives one process-wide Room database for purchase overrides, stored in the file
 * purchase_override_room_database and created lazily under double-checked locking on a volatile
 * field. The application context is used so no activity is held, and main-thread queries stay
 * disallowed.
 */
package com.lanrador.choicescript.room;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.storage.PurchaseOverrideDao;

public abstract class PurchaseOverrideDatabase extends RoomDatabase {
    private static volatile PurchaseOverrideDatabase instance;

    public static PurchaseOverrideDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (PurchaseOverrideDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), PurchaseOverrideDatabase.class, "purchase_override_room_database").build();
                }
            }
        }
        return instance;
    }

    public abstract PurchaseOverrideDao purchaseOverrideDao();
}
