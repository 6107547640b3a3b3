package com.lanrador.choicescript;

import static com.lanrador.choicescript.AppHost.background;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.fragment.NavHostFragment;

import app.storage.StoredItem;
import app.util.FileIo;

import com.lanrador.choicescript.fragments.BaseWebFragment;
import com.lanrador.choicescript.fragments.CreditsFragment;
import com.lanrador.choicescript.fragments.HeroImageActivity;
import com.lanrador.choicescript.fragments.SearchFragment;
import com.lanrador.choicescript.game.Omnibus;
import com.lanrador.choicescript.game.UpgradeActivity;
import com.lanrador.choicescript.room.EntryDatabase;
import com.lanrador.choicescript.room.FavoriteDatabase;
import com.telvotia.o.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The game details page reached from a game link: its state, description, purchase, filter, favorite, restart, credits, hero. */
@RunWith(RobolectricTestRunner.class)
public class GameDetailsTest {
    /**
     * Prefix of the games' URLs. A link to STUDIO + gameId + "/" is what the shop turns into that
     * game's details page.
     */
    static final String STUDIO = "https://www.studio.example/";

    /** Calls the page's JavaScript object as the WebView does, from its own thread. */
    static void js(BaseWebFragment page, String name, Object... args) throws Exception {
        // AppHost.invoke picks the go method whose parameter count matches args, runs it on a
        // thread of its own, and rethrows whatever it threw.
        AppHost.call(page, name, "go", args);
    }

    /** Adds lost-cove, a game the studio host has no files for, to a newer catalog feed than server and assets. */
    static void catalogWithLostGame() throws Exception {
        JSONObject feed = new JSONObject(FileIo.readAll(AppHost.app().getAssets().open("games.json")));
        // 1900000000 is newer than both the bundled 1700000000 feed and the server's 1710000000,
        // so this files-dir copy is the one the app reads.
        feed.put("lastmod", 1900000000);
        feed.getJSONArray("games").put(new JSONObject().put("gameId", "lost-cove").put("title", "Lost Cove")
                .put("url", STUDIO + "lost-cove/").put("authors", new JSONArray().put("Ann Vale"))
                .put("releaseDate", "2024-01-01").put("freeToWin", true));
        // Written before launch so the catalog is read from it when the app starts.
        FileIo.writeToFile(feed.toString(), new File(AppHost.app().getFilesDir(), "games.json"));
    }

    /** Follows a link to the game from the shop page, as the WebView would, and finishes the details page load. */
    static BaseWebFragment details(Activity activity, String gameId) {
        BaseWebFragment shop = AppHost.loaded(AppHost.page((FragmentActivity) activity));
        WebView view = (WebView) shop.getView();
        // True means the fragment handled the link itself by navigating, instead of letting the
        // shop's WebView load it.
        assertTrue(AppHost.web(view).getWebViewClient().shouldOverrideUrlLoading(view, STUDIO + gameId + "/"));
        // Idling lets the navigation commit before the newly resumed page is looked up.
        AppHost.idle();
        BaseWebFragment page = AppHost.page((FragmentActivity) activity);
        assertEquals("game-details", page.getPageName());
        return AppHost.loaded(page);
    }

    static Intent started(Class<?> type) throws Exception {
        Intent[] next = {null};
        // getNextStartedActivity removes the intent it returns, so each call sees the next launch;
        // the lambda keeps that intent in next. await polls for about ten seconds.
        AppHost.await(() -> (next[0] = shadowOf(AppHost.app()).getNextStartedActivity()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    static JSONObject game(BaseWebFragment page) throws Exception {
        return AppHost.injected(page).getJSONObject("game");
    }

    @Test
    public void showsTheGameWithSimilarsAndFullDescription() throws Exception {
        Activity activity = AppHost.launch();
        BaseWebFragment page = details(activity, "iron-keep");
        // The full description comes in a later script than the first render, so the test waits
        // for a script that mentions it.
        AppHost.await(() -> AppHost.web((WebView) page.getView()).scripts.stream().anyMatch(s -> s.contains("fullDescription")));
        JSONObject state = AppHost.injected(page);
        assertEquals("Iron Keep", state.getJSONObject("game").getString("title"));
        JSONArray similars = state.getJSONObject("game").getJSONArray("similars");
        assertEquals(2, similars.length());
        assertEquals("tidewater-hall", similars.getJSONObject(0).getString("gameId")); // shares an author
        assertEquals("harbor-lights", similars.getJSONObject(1).getString("gameId")); // listed under similars
        assertFalse(state.getBoolean("purchasedEverything"));
        assertFalse(state.getBoolean("purchasedAdfree"));
        assertTrue(state.getString("fullDescription").startsWith("A fortress high in the mountains"));
        // Opening the details records the game as lastPlayed in the prefs preferences.
        assertEquals("iron-keep", activity.getSharedPreferences("prefs", 0).getString("lastPlayed", null));

        js(page, "loadDescription");
        int scripts = AppHost.web((WebView) page.getView()).scripts.size();
        AppHost.await(() -> AppHost.web((WebView) page.getView()).scripts.size() > scripts + 1);
        // The first script after the second request must be the cancel, and at least one more
        // script follows it.
        assertTrue(AppHost.web((WebView) page.getView()).scripts.get(scripts).contains("cancelDescriptionLoad"));
    }

    @Test
    public void seriesSimilarsFollowThisGameAndUnknownIdsAreSkipped() throws Exception {
        JSONObject feed = new JSONObject(FileIo.readAll(AppHost.app().getAssets().open("games.json")));
        feed.put("lastmod", 1900000000);
        JSONArray games = feed.getJSONArray("games");
        // harbor-lights lists sunken-bell, an id that no game has, which must be skipped rather
        // than break the list.
        games.getJSONObject(0).put("similars", new JSONArray().put("sunken-bell")); // harbor-lights, coast 1
        games.getJSONObject(1).put("series", new JSONObject().put("coast", 3)); // iron-keep
        FileIo.writeToFile(feed.toString(), new File(AppHost.app().getFilesDir(), "games.json"));
        JSONArray similars = game(details(AppHost.launch(), "harbor-lights")).getJSONArray("similars");
        // Two similars only: sunken-bell is dropped, and the later series entries follow in series
        // order.
        assertEquals(2, similars.length());
        assertEquals("tidewater-hall", similars.getJSONObject(0).getString("gameId")); // coast 2
        assertEquals("iron-keep", similars.getJSONObject(1).getString("gameId")); // coast 3
    }

    @Test
    public void missingDescriptionShowsAProblem() throws Exception {
        catalogWithLostGame();
        BaseWebFragment page = details(AppHost.launch(), "lost-cove");
        js(page, "loadDescription");
        // The description fetch for lost-cove finds no file on the host, and the problem is shown
        // as an alert.
        AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Couldn't Load Description", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // On failure, no fullDescription key is injected.
        assertFalse(AppHost.injected(page).has("fullDescription"));
    }

    @Test
    public void purchaseAndRestoreOpenTheUpgradeScreenOrBilling() throws Exception {
        Activity activity = AppHost.launch();
        BaseWebFragment keep = details(activity, "iron-keep");
        // iron-keep's purchase opens UpgradeActivity with the gameId. Without a restore, the extra
        // is absent rather than false.
        js(keep, "purchase");
        Intent upgrade = started(UpgradeActivity.class);
        assertEquals("iron-keep", upgrade.getStringExtra("gameId"));
        assertFalse(upgrade.hasExtra("restore"));
        js(keep, "restorePurchases");
        // On iron-keep, restorePurchases opens the same screen without the restore flag. On
        // harbor-lights below, the screen gets restore=true.
        assertFalse(started(UpgradeActivity.class).hasExtra("restore"));

        // Back returns to the shop, so details can follow another link from it.
        activity.onBackPressed();
        AppHost.idle();
        BaseWebFragment harbor = details(activity, "harbor-lights");
        js(harbor, "restorePurchases");
        upgrade = started(UpgradeActivity.class);
        assertEquals("harbor-lights", upgrade.getStringExtra("gameId"));
        assertTrue(upgrade.getBooleanExtra("restore", false));

        // adfree only: Play Billing, which answers unpaid here; the page is rendered again
        int scripts = AppHost.web((WebView) harbor.getView()).scripts.size();
        js(harbor, "purchase");
        AppHost.await(() -> AppHost.web((WebView) harbor.getView()).scripts.size() > scripts);
        // Null also shows that started consumed the earlier launches, so no UpgradeActivity was
        // started by this purchase.
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        assertFalse(AppHost.injected(harbor).getBoolean("purchasedAdfree"));
    }

    @Test
    public void filterOpensSearchAndFavoriteIsStored() throws Exception {
        Activity activity = AppHost.launch();
        BaseWebFragment page = details(activity, "tidewater-hall");
        // This reaches FavoriteBridge.go, which stores the row and re-renders, so the injected
        // game shows the flag right after the call returns.
        js(page, "favorite", true);
        assertTrue(game(page).optBoolean("favorite"));
        assertEquals("tidewater-hall", FavoriteDatabase.getInstance(activity).favoriteDao().getAll().get(0).getGameId());
        js(page, "favorite", false);
        assertFalse(game(page).optBoolean("favorite"));
        // Unfavoriting deletes by gameId, leaving the table empty.
        assertTrue(FavoriteDatabase.getInstance(activity).favoriteDao().getAll().isEmpty());

        // filter navigates to the search page and passes the JSON text through unchanged as the
        // filters argument.
        js(page, "filter", "{\"genre\":\"Mystery\"}");
        BaseWebFragment search = AppHost.page((FragmentActivity) activity);
        assertTrue(search instanceof SearchFragment);
        assertEquals("{\"genre\":\"Mystery\"}", search.getArguments().getString("filters"));
    }

    @Test
    public void restartDeletesOnlyThisGamesStateThenPlays() throws Exception {
        Activity activity = AppHost.launch();
        for (String id : new String[] {"iron-keep", "harbor-lights"}) {
            StoredItem item = new StoredItem();
            // Keys are PS + gameId + PSstate. restart is expected to remove only the key for its
            // own game.
            item.setKey("PS" + id + "PSstate");
            item.setValue("{\"scene\":\"startup\"}");
            // Inserts go through background because Room refuses queries on the main thread.
            background(() -> { EntryDatabase.getInstance(activity).entryDao().insert(item); return null; });
        }
        BaseWebFragment page = details(activity, "iron-keep");
        js(page, "restart");
        // The negative button cancels, so the state row stays and no game is started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertNotNull(background(() -> EntryDatabase.getInstance(activity).entryDao().findByKey("PSiron-keepPSstate")));
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        js(page, "restart");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Start over?", shadowOf(dialog).getTitle());
        // Confirming starts Omnibus for this game and deletes only its state row; harbor-lights'
        // row is kept.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("iron-keep", started(Omnibus.class).getStringExtra("gameId"));
        assertNull(background(() -> EntryDatabase.getInstance(activity).entryDao().findByKey("PSiron-keepPSstate")));
        assertNotNull(background(() -> EntryDatabase.getInstance(activity).entryDao().findByKey("PSharbor-lightsPSstate")));
    }

    @Test
    public void creditsServeTheDownloadedPage() throws Exception {
        FragmentActivity activity = (FragmentActivity) AppHost.launch();
        js(details(activity, "harbor-lights"), "credits");
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // Waits until navigation has made CreditsFragment the host's primary fragment.
        AppHost.await(() -> host.getChildFragmentManager().getPrimaryNavigationFragment() instanceof CreditsFragment);
        Fragment credits = host.getChildFragmentManager().getPrimaryNavigationFragment();
        WebView view = (WebView) credits.getView();
        String url = STUDIO + "omnibus/harbor-lights/credits.html?embedded=1";
        assertEquals(url, AppHost.web(view).getLastLoadedUrl());
        WebResourceResponse served = AppHost.web(view).getWebViewClient().shouldInterceptRequest(view, url);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/www/www.studio.example/harbor-lights/credits.html")),
                FileIo.readAll(served.getData()).getBytes("UTF-8"));
        // A null response lets the WebView load the request itself, so iron-keep's credits page is
        // not served from the app's downloads.
        assertNull(AppHost.web(view).getWebViewClient().shouldInterceptRequest(view, STUDIO + "omnibus/iron-keep/credits.html"));
    }

    @Test
    public void heroImageLoadsThePortrait() throws Exception {
        catalogWithLostGame();
        Activity activity = AppHost.launch();
        js(details(activity, "tidewater-hall"), "hero");
        Intent intent = started(HeroImageActivity.class);
        assertEquals("tidewater-hall", intent.getStringExtra("gameId"));
        // A width above zero shows a decoded bitmap was set on the view.
        assertTrue(portrait(intent).getWidth() > 0);
        // lost-cove was added by catalogWithLostGame, and the host has no portrait for it.
        intent.putExtra("gameId", "lost-cove"); // no portrait on the host
        assertNull(portrait(intent));
    }

    private static Bitmap portrait(Intent intent) throws Exception {
        // A fresh HeroImageActivity is built from the intent for each call.
        ImageView image = Robolectric.buildActivity(HeroImageActivity.class, intent).setup().get().findViewById(R.id.imageView);
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown); // runs after the image task
        // SERIAL_EXECUTOR runs tasks one at a time in order, so the latch opens only after the
        // earlier image task has finished. Ten seconds bounds the wait.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Idling delivers the task's result on the main thread, where the image view is updated.
        AppHost.idle();
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }
}
