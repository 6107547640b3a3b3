/*
 * Robolectric tests for playing a game from its details page, driven by calling the page's "play"
 * function through the js helper. They cover four cases: a download behind a progress dialog that
 * then opens Omnibus, a copy already waiting that opens at once with no dialog, an adfree owner,
 * and a failed download that ends in a "Problem" alert. Files are checked under the app's files
 * directory in "choicescript-waiting" and "choicescript-active", alongside a "freeToWin.<gameId>"
 * flag in the "prefs" preferences. The last test drives ServiceWorkerInstaller directly against a
 * MockWebServer whose service worker script names the files to fetch.
 */
package com.lanrador.choicescript;

import static com.lanrador.choicescript.GameDetailsTest.*;
import static com.lanrador.choicescript.AppHost.background;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.webkit.CookieManager;

import app.billing.BillingManager;
import app.billing.ServiceWorkerInstaller;
import app.storage.PurchaseOverrideManager;

import com.lanrador.choicescript.fragments.BaseWebFragment;
import com.lanrador.choicescript.game.Omnibus;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Playing a game from its details page: download with progress, then the game screen. */
@RunWith(RobolectricTestRunner.class)
public class GamePlayTest {
    @Test
    public void downloadsWithProgressThenOpensTheGame() throws Exception {
        Activity activity = AppHost.launch();
        BaseWebFragment page = details(activity, "iron-keep");
        js(page, "play");
        // The first dialog shown after play must be the download progress dialog.
        Dialog progress = ShadowDialog.getShownDialogs().get(0);
        assertTrue(progress instanceof ProgressDialog);
        assertEquals("iron-keep", started(Omnibus.class).getStringExtra("gameId"));
        // By the time the game screen has been started, the progress dialog must already be
        // dismissed.
        assertFalse(progress.isShowing());
        File files = activity.getFilesDir();
        // The stored startup scene must match the stub file byte for byte, which shows the game
        // landed in choicescript-active.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/www/www.studio.example/iron-keep/scenes/startup.txt")),
                Files.readAllBytes(new File(files, "choicescript-active/iron-keep/scenes/startup.txt").toPath()));
        // Once the game has moved to the active directory, no copy may remain in the waiting
        // directory.
        assertFalse(new File(files, "choicescript-waiting/iron-keep").exists());
        // A game fetched behind the progress dialog leaves no freeToWin flag.
        assertFalse(activity.getSharedPreferences("prefs", 0).contains("freeToWin.iron-keep"));
    }

    @Test
    public void downloadedFreeToWinGameOpensAtOnce() throws Exception {
        Activity activity = AppHost.launch();
        BaseWebFragment page = details(activity, "harbor-lights"); // the page load fetches the game
        // Waiting for index.html in the waiting directory means play finds a copy already there,
        // which is what lets it skip the progress dialog.
        AppHost.await(() -> new File(activity.getFilesDir(), "choicescript-waiting/harbor-lights/index.html").exists());
        js(page, "play");
        assertEquals("harbor-lights", shadowOf(activity).getNextStartedActivity().getStringExtra("gameId"));
        // With the copy already there, play shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
        // Only this open-at-once path stores a freeToWin flag, and it is stored as true.
        assertTrue(activity.getSharedPreferences("prefs", 0).getBoolean("freeToWin.harbor-lights", false));
    }

    @Test
    public void adfreeOwnerPlaysWithoutFreeToWin() throws Exception {
        Activity activity = AppHost.launch();
        // The override is written through AppHost.background, and the next line waits until
        // BillingManager lists the SKU, so the details page is built with the purchase known.
        background(() -> { PurchaseOverrideManager.getInstance(activity).addOverride("harbor-lights.adfree"); return null; });
        AppHost.await(() -> BillingManager.getInstance(activity).getOwnedSkus().contains("harbor-lights.adfree"));
        BaseWebFragment page = details(activity, "harbor-lights");
        // The page's injected state counts the adfree product as bought, and with it
        // purchasedEverything.
        assertTrue(AppHost.injected(page).getBoolean("purchasedAdfree"));
        assertTrue(AppHost.injected(page).getBoolean("purchasedEverything"));
        js(page, "play");
        started(Omnibus.class);
        // Owning the adfree product means play stores no freeToWin flag.
        assertFalse(activity.getSharedPreferences("prefs", 0).contains("freeToWin.harbor-lights"));
    }

    @Test
    public void failedDownloadShowsTheProblem() throws Exception {
        catalogWithLostGame();
        Activity activity = AppHost.launch();
        js(details(activity, "lost-cove"), "play");
        // The alert appears asynchronously, so the test waits for its title before asserting on
        // it.
        AppHost.await(() -> "Problem".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertEquals("Problem", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        Dialog progress = ShadowDialog.getShownDialogs().get(0);
        // The progress dialog was shown first and is closed once the failure is reported.
        assertTrue(progress instanceof ProgressDialog && !progress.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A failed download leaves nothing in the active directory.
        assertFalse(new File(activity.getFilesDir(), "choicescript-active/lost-cove").exists());
    }

    @Test
    public void installerReusesACompleteCopyAndKeepsItWhenAFileFails() throws Exception {
        Activity activity = AppHost.launch();
        // The script is held in a one-element array so the dispatcher can read a value that later
        // steps replace. Each version gives a CACHE_NAME and a urlsToCache list for the installer
        // to fetch.
        String[] worker = {"var CACHE_NAME = \"cove-v1\";\nvar urlsToCache = [\".\", \"index.html\", \"scenes/startup.txt?hash=ab12\"];"};
        MockWebServer server = new MockWebServer();
        // Requests are routed by path: serviceworker.js returns the current script, "broken" drops
        // the connection, "gone" answers 404, "slow" delays its headers by one second, and
        // anything else echoes "file <path>".
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.endsWith("serviceworker.js")) return new MockResponse().setBody(worker[0]);
                if (path.contains("broken")) return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                if (path.contains("gone")) return new MockResponse().setResponseCode(404).setBody("Not found");
                if (path.contains("slow")) return new MockResponse().setBody("late").setHeadersDelay(1, TimeUnit.SECONDS);
                return new MockResponse().setBody("file " + path);
            }
        });
        String url = server.url("/cove/").toString();
        CookieManager.getInstance().setCookie(url, "session=abc");
        CookieManager.getInstance().setCookie(url, "reader=42");
        // Listener callbacks may come on another thread, so each result goes into a blocking queue
        // that is polled with a timeout.
        BlockingQueue<String> results = new LinkedBlockingQueue<>();
        ServiceWorkerInstaller installer = new ServiceWorkerInstaller("cove");
        installer.setListener(new ServiceWorkerInstaller.InstallListener() {
            public void onFailure() { results.add("failure"); }
            public void onSuccess() { results.add("success"); }
        });
        installer.install(url, "test", activity);
        assertEquals("success", results.poll(10, TimeUnit.SECONDS));
        File waiting = new File(activity.getFilesDir(), "choicescript-waiting/cove");
        // The file is saved without its "?hash=ab12" query, but the query still reaches the
        // server, as the echoed body shows.
        assertEquals("file /cove/scenes/startup.txt?hash=ab12", new String(Files.readAllBytes(new File(waiting, "scenes/startup.txt").toPath())));
        // The first install makes three requests in total.
        assertEquals(3, server.getRequestCount());
        assertEquals("session=abc; reader=42", server.takeRequest().getHeader("Cookie")); // both WebView cookies go along

        // Each further install starts only after the one before it has finished.
        AppHost.await(() -> !installer.isInstalling());
        installer.install(url, "test", activity); // same service worker, every file there
        assertEquals("success", results.poll(10, TimeUnit.SECONDS));
        // Only one more request reaches the server, so the complete copy for the same CACHE_NAME
        // is reused without fetching its files again.
        assertEquals(4, server.getRequestCount());

        AppHost.await(() -> !installer.isInstalling());
        // The cove-v2 list holds a file whose connection drops and two slow files.
        worker[0] = "var CACHE_NAME = \"cove-v2\";\nvar urlsToCache = [\"broken.txt\", \"slow1.txt\", \"slow2.txt\"];";
        installer.install(url, "test", activity);
        assertEquals("failure", results.poll(10, TimeUnit.SECONDS));
        assertNull(results.poll(2, TimeUnit.SECONDS)); // the downloads cancelled after it are not more failures
        // The failed install leaves the earlier complete copy in the waiting directory.
        assertTrue(new File(waiting, "scenes/startup.txt").exists());

        AppHost.await(() -> !installer.isInstalling());
        worker[0] = "var CACHE_NAME = \"cove-v3\";\nvar urlsToCache = [\"index.html\", \"gone.txt\"];";
        installer.install(url, "test", activity); // a listed file the host doesn't have
        assertEquals("failure", results.poll(10, TimeUnit.SECONDS));
        // A 404 counts as a failure, and the missing file is not written.
        assertFalse(new File(waiting, "gone.txt").exists());
        server.shutdown();
    }
}
