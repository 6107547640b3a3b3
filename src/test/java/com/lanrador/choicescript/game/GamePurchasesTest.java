/*
 * Robolectric tests of the game screen's page-script bridges for billing, purchase transfer and
 * ads, run with Play Billing unavailable so that a game starts unpaid. play writes a minimal
 * index.html under choicescript-active/<gameId> and asks MainActivity to navigate to the game
 * destination. It then hands off to started, which builds whichever GameActivity subclass the
 * resulting intent names. Answers to the page are checked by scanning the javascript: URLs
 * recorded for the game's WebView, through sentCount, sent and answered. The main field is shared
 * within a test, so later play calls open games from the same MainActivity.
 */
package com.lanrador.choicescript.game;

import static com.lanrador.choicescript.AppHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.applovin.mediation.ads.MaxAdView;
import com.lanrador.choicescript.AppHost;
import com.lanrador.choicescript.MainActivity;
import com.telvotia.o.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/** The game screen's purchases, purchase transfer and ads, with Play Billing unavailable (unpaid). */
@RunWith(RobolectricTestRunner.class)
public class GamePurchasesTest {
    /**
     * Set by the first play call, or directly by a test; adsShowUntilAdfreeFromLogin navigates
     * with it after play, so it must already be assigned by then.
     */
    private MainActivity main;

    /** The user plays a downloaded game: its files are in choicescript-active, the app opens R.id.game. */
    private GameActivity play(String gameId) throws Exception {
        if (main == null) main = (MainActivity) AppHost.launch();
        File dir = new File(main.getFilesDir(), "choicescript-active/" + gameId);
        dir.mkdirs();
        // Only the file's presence under choicescript-active matters to these tests; its markup is
        // never checked.
        Files.write(new File(dir, "index.html").toPath(), "<html></html>".getBytes());
        Bundle args = new Bundle();
        args.putString("gameId", gameId);
        main.navigate(R.id.game, args);
        return started();
    }

    private GameActivity started() throws Exception {
        // The intent is queued after navigate returns, so the test waits for one.
        // getNextStartedActivity also removes it, so a later started call sees only the next
        // intent.
        AppHost.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The class is read from the intent because a button may start a subclass such as
        // UpgradeActivity; asSubclass throws for a class that is not a GameActivity.
        Class<? extends GameActivity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(GameActivity.class);
        GameActivity game = Robolectric.buildActivity(type, intent).setup().get();
        AppHost.idle();
        return game;
    }

    /** How many times the page was called back with a script containing the text. */
    private static long sentCount(GameActivity game, String text) {
        // Only javascript: loads count, so a page URL that happens to contain the text is not
        // taken as an answer.
        return AppHost.web(game.webView).urls.stream().filter(u -> u.startsWith("javascript:") && u.contains(text)).count();
    }

    private static boolean sent(GameActivity game, String text) {
        return sentCount(game, text) > 0;
    }

    private static boolean answered(GameActivity game, String text) throws Exception {
        // The result is a fresh check made after the wait, so the caller's assertTrue reports a
        // missing answer.
        AppHost.await(() -> sent(game, text));
        return sent(game, text);
    }

    /**
     * Only direct children of mainLayout are looked at; a MaxAdView nested deeper would not count
     * as a banner.
     */
    private static boolean banner(GameActivity game) {
        ViewGroup layout = game.findViewById(R.id.mainLayout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof MaxAdView) return true;
        }
        return false;
    }

    @Test
    public void purchasesAnswerUnpaidUntilCachedAdfreeRemovesBanner() throws Exception {
        GameActivity game = play("iron-keep");
        WebView view = game.webView;
        // With billing unavailable, the screen answers restore with 'error' on its own, before the
        // page asks for anything.
        assertTrue(answered(game, "window.restoreCallback('error');"));
        call(view, "androidBilling", "checkPurchase", "adfree expansion");
        // checkPurchase takes space-separated product names and answers each one with a boolean;
        // here both are false.
        assertTrue(answered(game, "checkPurchaseCallback({\"billingSupported\":true,\"adfree\":false,\"expansion\":false})"));
        call(view, "androidBilling", "getPrice", "expansion");
        // With no price available, the answer is the placeholder 'guess'.
        assertTrue(answered(game, "priceCallback('guess')"));
        call(view, "androidBilling", "purchase", "adfree");
        call(view, "androidBilling", "requestReceipts");
        JSONObject receipts = new JSONObject("{\"appId\":\"com.telvotia.o\",\"company\":\"hc\",\"iaps\":{},\"avoidOverrides\":true}");
        // The receipts carry the app id and an empty iaps map, since nothing was bought; the
        // purchase call above changes none of it.
        assertTrue(answered(game, "receiptRequestCallback(" + receipts + ")"));
        assertFalse(game.hasAdFree());
        // the page's mistake: not a JSON list
        assertThrows(RuntimeException.class, () -> call(view, "androidBilling", "cachePurchases", "iron-keep.adfree"));
        // A bare string is rejected as a list, and with nothing cached updateAdfree true still
        // leaves the banner in place.
        call(view, "androidBilling", "updateAdfree", true);
        assertTrue(banner(game));

        // The mixed-case SKU Iron-Keep.ADFREE is enough to make iron-keep ad-free, so the match
        // ignores case. The flag is set after the call returns, hence the wait.
        call(view, "androidBilling", "cachePurchases", "[\"Iron-Keep.ADFREE\"]");
        AppHost.await(game::hasAdFree);
        assertTrue(game.hasAdFree());
        // The same updateAdfree call that kept the banner before now removes it, because hasAdFree
        // is true.
        call(view, "androidBilling", "updateAdfree", true);
        assertFalse(banner(game));
        call(view, "androidBilling", "checkPurchase", "adfree expansion");
        // The cached purchase now also shows in checkPurchase answers: adfree true, expansion
        // still false.
        assertTrue(answered(game, "\"adfree\":true,\"expansion\":false})"));
    }

    @Test
    public void restoreOpensUpgradeScreenRestoringOnlyAdfreeOnlyGames() throws Exception {
        main = (MainActivity) AppHost.launch();
        // Both games take the same path, but only harbor-lights is expected to get the restore
        // variant, marked by &omnibusRestore=1 in the query string.
        for (String gameId : new String[] {"harbor-lights", "iron-keep"}) {
            Bundle args = new Bundle();
            args.putString("game", gameId);
            main.navigate(R.id.game_details, args);
            AppHost.idle();
            call(AppHost.loaded(AppHost.page(main)), "restorePurchases", "go");
            GameActivity upgrade = started();
            assertTrue(upgrade instanceof UpgradeActivity);
            boolean restore = gameId.equals("harbor-lights");
            assertEquals("?forcedScene=choicescript_upgrade" + (restore ? "&omnibusRestore=1" : ""),
                    call(upgrade.webView, "androidQueryString", "get"));
            // The first URL loaded is the hosted address of the game's own index.html under
            // /omnibus/.
            assertTrue(AppHost.web(upgrade.webView).urls.get(0).endsWith("/omnibus/" + gameId + "/index.html"));
            call(upgrade.webView, "androidBilling", "forceRestoreTransactions");
            // A forced restore is still answered with 'error' while billing is unavailable.
            assertTrue(answered(upgrade, "window.restoreCallback('error');"));
            // Going back before the next pass makes the next navigate start from MainActivity
            // again.
            main.onBackPressed();
        }
    }

    @Test
    public void transferAsksTheOtherGameUntilReadyAndSubmitsItsReceipts() throws Exception {
        GameActivity game = play("harbor-lights");
        // Held in an array so that the anonymous Handler can increment it.
        int[] asked = {0};
        Handler otherGame = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message request) {
                Bundle data = new Bundle();
                // The pre-increment makes the first request answer ready=false (1 > 1) and the
                // second ready=true (2 > 1).
                data.putBoolean("ready", ++asked[0] > 1);
                HashMap<String, String> iaps = new HashMap<>();
                iaps.put("harbor-lights.adfree", "token-1");
                data.putSerializable("iaps", iaps);
                data.putStringArray("prePurchased", new String[] {"harbor-lights"});
                data.putString("packageName", "org.example.harbor");
                data.putString("signedData", "signed");
                data.putString("signature", "sig");
                Message reply = Message.obtain();
                reply.obj = data;
                try {
                    request.replyTo.send(reply);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        ShadowApplication host = shadowOf(AppHost.app());
        // The other game's service is a Messenger on the main looper bound under its package. The
        // absent package is declared unbindable, so binding to it fails.
        host.setComponentNameAndServiceForBindService(
                new ComponentName("org.example.harbor", "com.lanrador.choicescript.TransferService"), new Messenger(otherGame).getBinder());
        host.declareComponentUnbindable(new ComponentName("org.example.absent", "com.lanrador.choicescript.TransferService"));

        call(game.webView, "purchaseTransfer", "requestTransfer", "org.example.absent");
        // A bind that fails is reported to the page as launch_failed.
        assertTrue(answered(game, "transferPurchaseCallback('launch_failed')"));
        call(game.webView, "purchaseTransfer", "requestTransfer", "org.example.harbor");
        // The first reply is not ready, so one request has been made and no receipts have gone to
        // the page yet.
        assertEquals(1, asked[0]);
        assertFalse(sent(game, "submitReceipts("));
        // Moving the main looper 500 ms ahead must be enough for the screen to ask a second time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(2, asked[0]);
        // The expected receipts take appId from the reply's packageName and copy iaps,
        // prePurchased, signedData and signature, with company fixed as hc.
        JSONObject json = new JSONObject("{\"company\":\"hc\",\"appId\":\"org.example.harbor\",\"iaps\":{\"harbor-lights.adfree\":\"token-1\"},"
                + "\"prePurchased\":[\"harbor-lights\"],\"signedData\":\"signed\",\"signature\":\"sig\"}");
        assertTrue(answered(game, "submitReceipts(" + json + ")"));
    }

    @Test
    public void adsShowUntilAdfreeFromLogin() throws Exception {
        GameActivity game = play("harbor-lights");
        // An unpaid game shows the banner.
        assertTrue(banner(game));
        call(game.webView, "adBridge", "displayFullScreenAdvertisement");
        // The full-screen ad call is answered so the page can continue even with no ad shown.
        assertTrue(answered(game, "window.advertisementCallback()"));
        // the game also goes on once a shown ad is closed, or fails to show
        InterstitialAdBridge ads = (InterstitialAdBridge) AppHost.web(game.webView).getJavascriptInterface("adBridge");
        // Each ending must add exactly one callback, counted against the total taken before it
        // runs.
        for (Runnable end : new Runnable[] {() -> ads.onAdHidden(null), () -> ads.onAdDisplayFailed(null, null)}) {
            long before = sentCount(game, "window.advertisementCallback()");
            end.run();
            AppHost.await(() -> sentCount(game, "window.advertisementCallback()") > before);
            assertEquals(before + 1, sentCount(game, "window.advertisementCallback()"));
        }
        // The game is finished before login so that later play calls start fresh screens.
        game.finish();

        main.navigate(R.id.login, null);
        AppHost.idle();
        call(AppHost.loaded(AppHost.page(main)), "recordLogin", "go", "reader@example.org",
                "{\"id\":\"42\",\"purchases\":[\"harbor-lights.adfree\"]}");
        // The login's purchase reaches the purchase-override store after the call returns, so the
        // test waits until harbor-lights adfree shows as overridden.
        AppHost.await(() -> app.storage.PurchaseOverrideManager.getInstance(main).isOverridden("harbor-lights", "adfree"));
        GameActivity adfree = play("harbor-lights");
        // A fresh screen for the same game picks up the override: it is ad-free and shows no
        // banner, and the ad call is still answered.
        assertTrue(adfree.hasAdFree());
        assertFalse(banner(adfree));
        call(adfree.webView, "adBridge", "displayFullScreenAdvertisement");
        assertTrue(answered(adfree, "window.advertisementCallback()"));
        // The override applies only to the purchased game; iron-keep keeps its banner.
        GameActivity other = play("iron-keep");
        assertTrue(banner(other));
    }
}
