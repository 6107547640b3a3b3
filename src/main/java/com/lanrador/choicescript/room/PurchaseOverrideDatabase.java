package com.lanrador.choicescript.room;

import android.content.Context;

import androidx.room.e0_2;
import androidx.room.f0_2;

import app.storage.PurchaseOverrideDao;

public abstract class PurchaseOverrideDatabase extends f0_2 {
    private static volatile PurchaseOverrideDatabase instance;

    /**
     * One instance per process, backed by the file "purchase_override_room_database".
     * Double-checked locking on the volatile field, built from the application context so no
     * activity is held.
     */
    public static PurchaseOverrideDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (PurchaseOverrideDatabase.class) {
                if (instance == null) {
                    instance = e0_2.a(context.getApplicationContext(), PurchaseOverrideDatabase.class, "purchase_override_room_database").b();
                }
            }
        }
        return instance;
    }

    public abstract PurchaseOverrideDao purchaseOverrideDao();
}
