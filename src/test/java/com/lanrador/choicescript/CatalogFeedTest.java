/*
 * Robolectric tests for the JsonCache-backed catalog and ratings feeds. They check where a fetched
 * copy is stored, when a stored or fetched copy beats the bundled asset, and what the shop page
 * then shows. Helpers read copies from the files dir, pick a game out of the injected games list,
 * and turn JsonCache's callback fetch into a blocking call. Each test goes through AppHost.reset
 * or launch, so no cache instance carries over between tests. As the assertions show, the bundled
 * games feed has lastmod 1700000000 and three games.
 */
package com.lanrador.choicescript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.fragment.app.FragmentActivity;

import app.billing.JsonCache;
import app.util.FileIo;

import com.lanrador.choicescript.fragments.BaseWebFragment;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The catalog and ratings feeds: refreshed from the server, kept in the files dir, bundled copy offline. */
@RunWith(RobolectricTestRunner.class)
public class CatalogFeedTest {
    private static File file(String name) {
        return new File(AppHost.app().getFilesDir(), name);
    }

    /**
     * Linear scan of the injected games. It returns null when the id isn't shown, and callers'
     * next getString or getJSONObject then throws.
     */
    private static JSONObject game(BaseWebFragment page, String gameId) throws Exception {
        JSONArray games = AppHost.injected(page).getJSONArray("games");
        for (int i = 0; i < games.length(); i++) {
            if (games.getJSONObject(i).getString("gameId").equals(gameId)) return games.getJSONObject(i);
        }
        return null;
    }

    private static int lastmod(String name) throws Exception {
        // Throws if the stored copy is missing or is not an object with an integer lastmod.
        return new JSONObject(FileIo.readAll(new java.io.FileInputStream(file(name)))).getInt("lastmod");
    }

    private static JSONObject fetch(JsonCache cache) throws Exception {
        // The future turns fetch's callback into a blocking result. If nothing is delivered within
        // ten seconds, the test fails with a TimeoutException.
        CompletableFuture<JSONObject> delivered = new CompletableFuture<>();
        cache.fetch(delivered::complete);
        return delivered.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void newerServerFeedsAreStoredAndShopRerenders() throws Exception {
        BaseWebFragment shop = AppHost.loaded(AppHost.page((FragmentActivity) AppHost.launch()));
        // Waits for the refresh after launch to write both copies. await doesn't fail on timeout,
        // but the later assertions would.
        AppHost.await(() -> file("games.json").exists() && file("ratings.json").exists());
        // the stored copies are gone: the shop shows the bundled catalog until the app comes back
        file("games.json").delete();
        file("ratings.json").delete();
        AppHost.loaded(shop);
        assertEquals("Hold a mountain fortress through a long winter.", game(shop, "iron-keep").getString("shortDesc"));
        // Leaving the app and coming back is expected to refetch. The wait ends once both the
        // ratings count and the longer description come from the server's versions.
        AppHost.controller.pause().resume();
        AppHost.await(() -> {
            try {
                return game(shop, "tidewater-hall").getJSONObject("ratings").getInt("count") == 8
                        && game(shop, "iron-keep").getString("shortDesc").contains("spring chapter");
            } catch (Exception e) {
                // Until the new feeds arrive, a game or its ratings object may be missing.
                // Treating that as "not yet" lets await keep polling.
                return false;
            }
        });
        assertEquals(8, game(shop, "tidewater-hall").getJSONObject("ratings").getInt("count"));
        assertEquals("Hold a mountain fortress through a long winter, now with a spring chapter.",
                game(shop, "iron-keep").getString("shortDesc"));
        // Both stored copies carry the server's lastmod, which is newer than the bundled
        // 1700000000.
        assertEquals(1710000000, lastmod("games.json"));
        assertEquals(1710000000, lastmod("ratings.json"));
    }

    @Test
    public void offlineShopShowsBundledCatalogWithDefaultRatings() throws Exception {
        MockWebServer server = new MockWebServer();
        ((QueueDispatcher) server.getDispatcher()).setFailFast(new MockResponse().setResponseCode(500));
        server.start();
        // Reset first, so the JsonCache.get calls below create the caches for these URLs before
        // start() launches the app with them.
        AppHost.reset();
        JsonCache games = JsonCache.get(AppHost.app(), "games", server.url("/hc.js").toString());
        // nothing listens there: the connection fails
        JsonCache ratings = JsonCache.get(AppHost.app(), "ratings", "http://127.0.0.1:1/hc.js");
        BaseWebFragment shop = AppHost.loaded(AppHost.page((FragmentActivity) AppHost.start()));
        // a refresh against the failing servers answers with the bundled copies
        assertEquals(1700000000, fetch(games).getInt("lastmod"));
        assertEquals(1700000000, fetch(ratings).getInt("lastmod"));
        server.shutdown();
        AppHost.idle();

        assertEquals("Hold a mountain fortress through a long winter.", game(shop, "iron-keep").getString("shortDesc"));
        // the bundled ratings have no entry for tidewater-hall: defaults, lowest weighted score
        JSONObject rated = game(shop, "tidewater-hall").getJSONObject("ratings");
        assertEquals(0, rated.getInt("count"));
        assertEquals(5.8, rated.getDouble("weighted"), 0);
        assertEquals(0, rated.getInt("rank"));
        // harbor-lights has bundled ratings and ranks 2, above the unrated game's 0.
        assertEquals(2, game(shop, "harbor-lights").getJSONObject("ratings").getInt("rank"));
        // Neither failed refresh wrote a copy, so both files stay absent.
        assertFalse(file("games.json").exists());
        assertFalse(file("ratings.json").exists());
    }

    @Test
    public void fetchStoresOnlyANewerServerCopyAndKeepsLocalOnBadBody() throws Exception {
        MockWebServer server = new MockWebServer();
        // Three queued answers, one per fetch: an equal lastmod, a newer lastmod, then truncated
        // JSON claiming an even newer lastmod.
        server.enqueue(new MockResponse().setBody("{\"lastmod\":1700000000,\"games\":[]}"));
        server.enqueue(new MockResponse().setBody("{\"lastmod\":1700000002,\"games\":[]}"));
        server.enqueue(new MockResponse().setBody("{\"lastmod\":1800000000,"));
        server.start();
        AppHost.reset();
        JsonCache cache = JsonCache.get(AppHost.app(), "games", server.url("/hc.js").toString());

        // same lastmod as the bundled copy: not stored, the bundled one is delivered
        assertEquals(3, fetch(cache).getJSONArray("games").length());
        assertFalse(file("games.json").exists());
        // The second answer, 1700000002, is newer, so it is stored and delivered with its empty
        // games list.
        assertEquals(0, fetch(cache).getJSONArray("games").length());
        assertEquals(1700000002, lastmod("games.json"));
        // The unparsable third body is dropped, and the stored 1700000002 copy is delivered and
        // left unchanged on disk.
        assertEquals(1700000002, fetch(cache).getInt("lastmod"));
        assertEquals(1700000002, lastmod("games.json"));
        server.shutdown();
    }

    @Test
    public void filesDirCopyIsUsedOnlyWhenStrictlyNewerAndReadable() throws Exception {
        // Nothing listens at that URL, so only loadCachedJson's choice between the files-dir copy
        // and the bundled one is exercised.
        AppHost.reset();
        JsonCache cache = JsonCache.get(AppHost.app(), "games", "http://127.0.0.1:1/hc.js");
        File copy = file("games.json");
        FileIo.writeToFile("{\"lastmod\":1700000000,\"games\":[]}", copy);
        // An equal lastmod is not enough, so the bundled three-game feed is returned.
        assertEquals(3, cache.loadCachedJson().getJSONArray("games").length());
        FileIo.writeToFile("{\"lastmod\":1700000001,\"games\":[]}", copy);
        // One second newer, 1700000001 against 1700000000, so the stored empty list is used.
        assertEquals(0, cache.loadCachedJson().getJSONArray("games").length());
        FileIo.writeToFile("{\"lastmod\":1800000000,\"games\":[", copy);
        // A copy that claims to be newer but can't be parsed falls back to the bundled feed.
        assertEquals(1700000000, cache.loadCachedJson().getInt("lastmod"));
    }
}
