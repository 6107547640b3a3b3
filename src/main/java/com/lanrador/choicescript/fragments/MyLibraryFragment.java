/*
 * Shows the user's library page: each render injects the subscription status, the last played
 * game, the favorite games and the purchased games. Favorites come from the local database and
 * game data comes from the catalog, keyed by game id. The page can change favorites through the
 * `favorite` bridge.
 */
package com.lanrador.choicescript.fragments;

import android.content.Context;

import favorites.FavoriteBridge;

import com.lanrador.choicescript.room.FavoriteDatabase;

import app.billing.GameCatalog;

import app.storage.Favorite;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyLibraryFragment extends BaseWebFragment {

    @Override
    public String getPageName() {
        return "mylibrary";
    }

    @Override
    public void registerInterfaces() {
        super.registerInterfaces();
        // Registered after `super` so the page gets both `notifications` and `favorite`.
        webView.addJavascriptInterface(new FavoriteBridge(this), "favorite");
    }


    @Override
    public void render() {
        injectSubscriptionStatus();
        GameCatalog gameCatalog = GameCatalog.getInstance(getActivity().getApplication());

        FavoriteDatabase db = FavoriteDatabase.getInstance(getContext());
        db.favoriteDao().getAll();

        Map<String, JSONObject> gamesById = gameCatalog.getGamesById();
        //last played
        String lastPlayed = getContext().getSharedPreferences("prefs",
                Context.MODE_PRIVATE).getString("lastPlayed", null);
        // The last played game is injected only when its stored id is still in the catalog.
        if (lastPlayed != null && gamesById.get(lastPlayed) != null) injectObject("lastPlayed", gamesById.get(lastPlayed));

        JSONArray purchasedGames = new JSONArray(), favoriteGames = new JSONArray();

        //favourites
        for (Favorite game : FavoriteDatabase.getInstance(getContext()).favoriteDao()
                .getAll()) {
            // A favorite whose id is missing from the catalog adds a null entry to the array.
            favoriteGames.put(gamesById.get(game.getGameId()));
        }
        injectObject("favorites", favoriteGames);

        //your games
        for (JSONObject game : gamesById.values()) {
            // Games without a `purchased` field count as not purchased, because `optBoolean`
            // returns false.
            if (game.optBoolean("purchased")) purchasedGames.put(game);
        }
        injectObject("purchased", purchasedGames);

    }
}
