package com.lanrador.choicescript.room;

import android.content.Context;

import androidx.room.e0_2;
import androidx.room.f0_2;

import app.storage.FavoriteDao;

public abstract class FavoriteDatabase extends f0_2 {
    private static volatile FavoriteDatabase instance;

    /**
     * One instance per process, backed by the file "favorite_room_database". Double-checked
     * locking on the volatile field, built from the application context.
     */
    public static FavoriteDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (FavoriteDatabase.class) {
                if (instance == null) {
                    instance = e0_2.a(context.getApplicationContext(), FavoriteDatabase.class, "favorite_room_database").a().b();
                }
            }
        }
        return instance;
    }

    public abstract FavoriteDao favoriteDao();
}
