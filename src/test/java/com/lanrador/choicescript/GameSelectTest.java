/*
 * Robolectric tests for the catalog's bottom-navigation tabs, where each tab's page is a
 * BaseWebFragment. They check the page's injected JSON state for games, ranks, genres, last
 * played, favorites and purchases. Calls into the page's "filter" and "favorite" handlers check
 * navigation, the search state and stored favorites. Favorites live in FavoriteDatabase, purchases
 * come from PurchaseOverrideManager overrides, and the last played game comes from the
 * "lastPlayed" key in the "prefs" preferences. The helpers below switch tabs, set the last played
 * game and turn a games array into its ids.
 */
package com.lanrador.choicescript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import app.storage.Favorite;
import app.storage.PurchaseOverrideManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.lanrador.choicescript.fragments.BaseWebFragment;
import com.lanrador.choicescript.fragments.MyLibraryFragment;
import com.lanrador.choicescript.fragments.SearchFragment;
import com.lanrador.choicescript.fragments.SettingsFragment;
import com.lanrador.choicescript.fragments.StoreFragment;
import com.lanrador.choicescript.room.FavoriteDatabase;
import com.telvotia.o.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game catalog's tabs: shop, search, my library and settings, and the favorites they share. */
@RunWith(RobolectricTestRunner.class)
public class GameSelectTest {
    /**
     * Each test sets this right after launch, and tab() relies on it.
     */
    private FragmentActivity activity;

    /**
     * Selects the bottom-navigation item, lets AppHost.idle run the switch, then returns the page
     * now showing once it has loaded.
     */
    private BaseWebFragment tab(int item) {
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(item);
        AppHost.idle();
        return AppHost.loaded(AppHost.page(activity));
    }

    private static void lastPlayed(String gameId) {
        // commit() writes synchronously, so the value is already stored when a page loads next.
        AppHost.app().getSharedPreferences("prefs", 0).edit().putString("lastPlayed", gameId).commit();
    }

    /** The ids of the games listed, in order; a null entry shows as "null". */
    private static List<String> ids(JSONArray games) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < games.length(); i++) {
            // optJSONObject returns null for a null or non-object entry, so such an entry becomes
            // "null" instead of failing.
            JSONObject game = games.optJSONObject(i);
            ids.add(game == null ? "null" : game.optString("gameId"));
        }
        return ids;
    }

    private static JSONObject game(BaseWebFragment page, String gameId) throws Exception {
        JSONArray games = AppHost.injected(page).getJSONArray("games");
        // If the id is absent, indexOf gives -1 and getJSONObject(-1) throws JSONException, so a
        // missing game fails the test.
        return games.getJSONObject(ids(games).indexOf(gameId));
    }

    @Test
    public void launcherShowsShopCatalogAndTabsShowTheirPages() throws Exception {
        activity = (FragmentActivity) AppHost.launch();
        BaseWebFragment shop = AppHost.loaded(AppHost.page(activity));
        assertEquals(StoreFragment.class, shop.getClass());
        JSONArray games = AppHost.injected(shop).getJSONArray("games");
        List<String> ids = ids(games);
        // The ids are sorted because this check covers which games are listed, not their order.
        Collections.sort(ids);
        assertEquals(List.of("harbor-lights", "iron-keep", "tidewater-hall"), ids);
        // the first game of the feed ranks highest
        assertEquals(3, game(shop, "harbor-lights").getInt("rank"));
        assertEquals(1, game(shop, "tidewater-hall").getInt("rank"));

        // The two arrays run in parallel, so item i must open page i. Ending on store checks that
        // the shop can be reached again.
        int[] items = {R.id.search, R.id.mylibrary, R.id.settings, R.id.store};
        Class<?>[] pages = {SearchFragment.class, MyLibraryFragment.class, SettingsFragment.class, StoreFragment.class};
        for (int i = 0; i < items.length; i++) {
            assertEquals(pages[i], tab(items[i]).getClass());
        }
    }

    @Test
    public void shopShowsLastPlayedOpensGameLinksAndFiltersSearch() throws Exception {
        lastPlayed("gone-game");
        activity = (FragmentActivity) AppHost.launch();
        BaseWebFragment shop = AppHost.loaded(AppHost.page(activity));
        // A lastPlayed id that is not in the catalog is left out of the state.
        assertFalse(AppHost.injected(shop).has("lastPlayed"));
        lastPlayed("tidewater-hall");
        // Reloading the same page picks up the new preference.
        AppHost.loaded(shop);
        assertEquals("tidewater-hall", AppHost.injected(shop).getJSONObject("lastPlayed").getString("gameId"));

        // a link elsewhere goes to the browser, a game's link to its details page
        WebView view = AppHost.view(shop);
        // Returning true means the WebView does not load the link itself; a browser intent is
        // started for it instead.
        assertTrue(AppHost.web(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://www.studio.example/other/"));
        Intent browser = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals("https://www.studio.example/other/", browser.getDataString());
        // A link to a game's path opens game_details, with that path's id as the "game" argument.
        AppHost.web(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://www.studio.example/iron-keep/");
        AppHost.idle();
        NavController main = Navigation.findNavController(activity, R.id.nav_host_fragment);
        assertEquals(R.id.game_details, main.getCurrentDestination().getId());
        assertEquals("iron-keep", main.getCurrentBackStackEntry().getArguments().getString("game"));
        // Popping the back stack returns to the shop before the filter call.
        main.popBackStack();
        AppHost.idle();

        // an author's button asks for the search page filtered by that author
        AppHost.call(AppHost.loaded(AppHost.page(activity)), "filter", "go", "{\"author\":\"Mara Quill\",\"year\":2023}");
        BaseWebFragment search = AppHost.loaded(AppHost.page(activity));
        assertEquals(SearchFragment.class, search.getClass());
        // The bottom navigation also switches to the search item.
        assertEquals(R.id.search, ((BottomNavigationView) activity.findViewById(R.id.nav_view)).getSelectedItemId());
        JSONObject state = AppHost.injected(search);
        assertEquals("Mara Quill", state.getString("author"));
        assertEquals(2023, state.getInt("year"));
        // The state still holds all three games, and the author and year come through as separate
        // fields.
        assertEquals(3, state.getJSONArray("games").length());
        // Back returns from the filtered search to the shop
        activity.getOnBackPressedDispatcher().onBackPressed();
        AppHost.idle();
        assertEquals(StoreFragment.class, AppHost.page(activity).getClass());
        // Back only leaves the search page; the activity itself does not finish.
        assertFalse(activity.isFinishing());
        // Filtering again from the shop leaves the search page showing before the Shop tab is
        // selected below.
        AppHost.call(AppHost.page(activity), "filter", "go", "{\"author\":\"Mara Quill\"}");
        AppHost.idle();

        // the Shop tab shows the shop again; an unreadable filter is dropped, the search page still lists the games
        BaseWebFragment again = tab(R.id.store);
        assertEquals(StoreFragment.class, again.getClass());
        // An empty string is not valid JSON, so the search page opens with no author.
        AppHost.call(again, "filter", "go", "");
        state = AppHost.injected(AppHost.loaded(AppHost.page(activity)));
        assertEquals(3, state.getJSONArray("games").length());
        assertFalse(state.has("author"));
    }

    @Test
    public void searchShowsGenresAndGamesAndPassesTypedText() throws Exception {
        activity = (FragmentActivity) AppHost.launch();
        BaseWebFragment search = tab(R.id.search);
        JSONObject state = AppHost.injected(search);
        // join(",") quotes each string, so the quotes are stripped before splitting. The genres
        // must come out as exactly these three, in this order.
        assertEquals(List.of("Fantasy", "Historical", "Mystery"), List.of(state.getJSONArray("genres").join(",").replace("\"", "").split(",")));
        assertEquals(3, state.getJSONArray("games").length());

        TextInputLayout box = (TextInputLayout) ((ViewGroup) search.getView()).getChildAt(0);
        // Typing into the box sends the text to updateSearch. Its quotes are escaped as a
        // JavaScript string, and RecordingWebView records the call as the last script.
        box.getEditText().setText("coast \"hall\"");
        List<String> scripts = AppHost.web(AppHost.view(search)).scripts;
        assertEquals("updateSearch.apply(null, [\"coast \\\"hall\\\"\"])", scripts.get(scripts.size() - 1));
    }

    @Test
    public void scrollingSearchResultsDownTakesFocusFromTheSearchBox() throws Exception {
        // The focus change is checked in touch mode.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // scrolled by touch
        activity = (FragmentActivity) AppHost.launch();
        BaseWebFragment search = tab(R.id.search);
        EditText input = ((TextInputLayout) ((ViewGroup) search.getView()).getChildAt(0)).getEditText();
        assertTrue(input.requestFocus());
        // A horizontal scroll that leaves y at 0 keeps the focus in the box.
        AppHost.view(search).scrollTo(40, 0);
        assertTrue(input.hasFocus());
        // Scrolling down to y=120 takes the focus away from the box.
        AppHost.view(search).scrollTo(40, 120);
        assertFalse(input.hasFocus());
    }

    @Test
    public void libraryShowsLastPlayedFavoritesAndPurchasedGames() throws Exception {
        lastPlayed("gone-game");
        activity = (FragmentActivity) AppHost.launch();
        PurchaseOverrideManager overrides = PurchaseOverrideManager.getInstance(AppHost.app());
        // a game without a products list is bought as its "adfree" product
        Thread writer = new Thread(() -> {
            overrides.addOverride("harbor-lights.adfree");
            overrides.addOverride("iron-keep.expansion");
        });
        writer.start();
        writer.join();
        AppHost.await(() -> overrides.getOverriddenIds().size() == 2);
        // The favorite is inserted straight into the database, not through a page.
        FavoriteDatabase.getInstance(AppHost.app()).favoriteDao().insert(new Favorite("tidewater-hall", new Date()));

        BaseWebFragment library = tab(R.id.mylibrary);
        JSONObject state = AppHost.injected(library);
        // The stale "gone-game" id is dropped here just as it is in the shop.
        assertFalse(state.has("lastPlayed"));
        assertEquals(List.of("tidewater-hall"), ids(state.getJSONArray("favorites")));
        List<String> purchased = ids(state.getJSONArray("purchased"));
        Collections.sort(purchased);
        assertEquals(List.of("harbor-lights", "iron-keep"), purchased);
        lastPlayed("iron-keep");
        AppHost.loaded(library);
        assertEquals("iron-keep", AppHost.injected(library).getJSONObject("lastPlayed").getString("gameId"));
    }

    @Test
    public void favoriteFromShopSearchAndLibraryIsStoredAndShown() throws Exception {
        activity = (FragmentActivity) AppHost.launch();
        BaseWebFragment shop = AppHost.loaded(AppHost.page(activity));
        // A favorite call with true marks the game in the page state.
        AppHost.call(shop, "favorite", "go", "iron-keep", true);
        assertTrue(game(shop, "iron-keep").optBoolean("favorite"));
        AppHost.call(shop, "favorite", "go", "harbor-lights", true);
        // Unfavoriting removes the "favorite" key entirely rather than setting it to false.
        AppHost.call(shop, "favorite", "go", "harbor-lights", false);
        assertFalse(game(shop, "harbor-lights").has("favorite"));

        BaseWebFragment search = tab(R.id.search);
        AppHost.call(search, "favorite", "go", "tidewater-hall", true);
        assertTrue(game(search, "tidewater-hall").optBoolean("favorite"));

        BaseWebFragment library = tab(R.id.mylibrary);
        // Favorites added from the shop and from search both show up in the library.
        assertEquals(List.of("iron-keep", "tidewater-hall"), ids(AppHost.injected(library).getJSONArray("favorites")));
        AppHost.call(library, "favorite", "go", "iron-keep", false);
        assertEquals(List.of("tidewater-hall"), ids(AppHost.injected(library).getJSONArray("favorites")));
        List<String> stored = new ArrayList<>();
        // The stored rows must agree with what the page shows after the removal.
        for (Favorite favorite : FavoriteDatabase.getInstance(AppHost.app()).favoriteDao().getAll()) {
            stored.add(favorite.getGameId());
        }
        assertEquals(List.of("tidewater-hall"), stored);
    }
}
