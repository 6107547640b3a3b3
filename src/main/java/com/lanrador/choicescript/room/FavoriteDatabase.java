/*
 * Gives one process-wide Room database for favorites, built lazily under double-checked locking on
 * a volatile field from the application context. Unlike the other databases here, it allows
 * queries on the main thread.
 */
package com.lanrador.choicescript.room;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.storage.FavoriteDao;

public abstract class FavoriteDatabase extends RoomDatabase {
    private static volatile FavoriteDatabase instance;

    public static FavoriteDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (FavoriteDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), FavoriteDatabase.class, "favorite_room_database").allowMainThreadQueries().build();
                }
            }
        }
        return instance;
    }

    public abstract FavoriteDao favoriteDao();
}
