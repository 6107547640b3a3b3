/*
 * Shows the store page with the full game list and, when one is recorded, the last played game
 * with its details. The page's `filter` bridge opens the search screen with a filter JSON string,
 * and `favorite` handles favorites. On resume the catalog is refreshed and the page re-rendered
 * when that finishes.
 */
package com.lanrador.choicescript.fragments;

import android.content.Context;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import androidx.navigation.fragment.NavHostFragment;

import favorites.FavoriteBridge;

import com.telvotia.o.R;

import app.billing.GameCatalog;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreFragment extends BaseWebFragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String firstParam;
    private String secondParam;

    @Override
    public String getPageName() {
        return "shop";
    }

    @Override
    public void registerInterfaces() {
        super.registerInterfaces();
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void go(final String params) {
                // The page's text is passed on unparsed as the `filters` argument.
                // `SearchFragment.render` parses it and logs it if it is not valid JSON.
                // Navigation runs on the main thread because bridge calls do not.
                final Bundle bundle = new Bundle();
                bundle.putString("filters", params);
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        NavHostFragment.findNavController(StoreFragment.this)
                                .navigate(R.id.search, bundle);
                    }
                });
            }
        }, "filter");
        webView.addJavascriptInterface(new FavoriteBridge(this), "favorite");
    }

    @Override
    public void render() {
        injectSubscriptionStatus();
        GameCatalog gameCatalog = GameCatalog.getInstance(getActivity().getApplication());
        JSONObject lastPlayed = null;

        injectObject("games", new JSONArray(gameCatalog.getGamesById().values()));

        final String lastPlayedId = getContext().getSharedPreferences("prefs",
                Context.MODE_PRIVATE).getString("lastPlayed", null);
        // The last played game is injected only if its id is still in the catalog, and it is first
        // expanded with `getGameDetails`.
        if (lastPlayedId != null) {
            lastPlayed = gameCatalog.getGamesById().get(lastPlayedId);
            if (lastPlayed != null) {
                lastPlayed = gameCatalog.getGameDetails(lastPlayed);
                injectObject("lastPlayed", lastPlayed);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both values are read only when arguments were supplied.
        if (getArguments() != null) {
            firstParam = getArguments().getString(ARG_PARAM1);
            secondParam = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The refresh callback may arrive off the main thread. `rerenderIfLoaded` handles that
        // case, and it skips rendering until the page has loaded.
        GameCatalog.getInstance(getContext()).refresh(new Runnable() {
            @Override
            public void run() {
                rerenderIfLoaded();
            }
        });
    }
}
