/*
 * Robolectric tests of the game activities that the game details page starts. They cover pages
 * served from the game folder, link handling, stats and achievements modes, Up, each screen's
 * query string, storage, sound, URL support and reminders. press writes a small index.html for the
 * game, opens its details page, invokes a button there and returns the intent that the button
 * started; play does the same on a fresh launch with the play button. open rebinds that intent to
 * a given class, so one intent can be opened as Omnibus, AchievementsActivity or
 * HeroImageActivity. view and call reach the WebView with id appView and invoke a named bridge on
 * it, while last, title and menu read back what the screen last loaded, its action-bar title and
 * its first menu item.
 */
package com.lanrador.choicescript.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentActivity;

import com.lanrador.choicescript.AppHost;
import com.lanrador.choicescript.MainActivity;
import com.lanrador.choicescript.UpNavigation;
import com.lanrador.choicescript.fragments.HeroImageActivity;
import com.telvotia.o.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The game screen, opened as the game details page's Play button opens it. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    /** Puts a downloaded copy of the game in place, opens its details and presses the button. */
    static Intent press(FragmentActivity main, String gameId, String button) throws Exception {
        File dir = new File(main.getFilesDir(), "choicescript-active/" + gameId);
        dir.mkdirs();
        // This markup is what shouldInterceptRequest must later return for the game's URL.
        Files.write(new File(dir, "index.html").toPath(), "<p>Harbor</p>".getBytes());
        Bundle args = new Bundle();
        args.putString("game", gameId);
        ((MainActivity) main).navigate(R.id.game_details, args);
        AppHost.idle();
        AppHost.call(AppHost.page(main), button, "go");
        // Returns null if the button started nothing, and removes the intent it returns from the
        // queue.
        return shadowOf(main).getNextStartedActivity();
    }

    static Intent play(String gameId) throws Exception {
        return press((FragmentActivity) AppHost.launch(), gameId, "play");
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setClass replaces the intent's component, so the same intent starts whichever class the
        // test passes.
        return Robolectric.buildActivity(type, intent.setClass(AppHost.app(), type)).setup().get();
    }

    static WebView view(Activity game) {
        return game.findViewById(R.id.appView);
    }

    static Object call(Activity game, String bridge, String name, Object... args) throws Exception {
        return AppHost.call(view(game), bridge, name, args);
    }

    @Test
    public void pageServedFromGameFolderLinksConfirmAndClose() throws Exception {
        Intent intent = play("harbor-lights");
        assertEquals(Omnibus.class.getName(), intent.getComponent().getClassName());
        Omnibus game = open(Omnibus.class, intent);
        WebView view = view(game);
        String url = game.getGameUrl();
        // The first URL loaded is the hosted address of the game, even though the page comes from
        // local files.
        assertEquals("https://www.studio.example/omnibus/harbor-lights/index.html", AppHost.web(view).urls.get(0));
        WebViewClient client = AppHost.web(view).getWebViewClient();
        // The request for this game's own URL is answered from its folder. Another game's URL gets
        // null, which leaves that request to the WebView.
        WebResourceResponse page = client.shouldInterceptRequest(view, url);
        assertEquals("<p>Harbor</p>", new String(page.getData().readAllBytes()));
        assertNull(client.shouldInterceptRequest(view, "https://www.studio.example/omnibus/iron-keep/index.html"));

        // The splash stays up until the page finishes; then it is removed and the WebView is
        // shown.
        assertEquals(View.VISIBLE, game.findViewById(R.id.splashScreen).getVisibility());
        client.onPageFinished(view, url);
        assertEquals(View.GONE, game.findViewById(R.id.splashScreen).getVisibility());
        assertEquals(View.VISIBLE, view.getVisibility());

        assertTrue(client.shouldOverrideUrlLoading(view, "https://www.studio.example/buy/harbor-lights"));
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("market://details?id=com.example.harbor", browser.getDataString());
        // Outside links are opened with ACTION_VIEW. about:blank is consumed without starting
        // anything.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://www.example.org/forum"));
        assertEquals("https://www.example.org/forum", shadowOf(game).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
        assertNull(shadowOf(game).getNextStartedActivity());
        // With checkActivities(true), starting an intent that no app resolves throws. The link
        // must still be consumed, and the game must not finish.
        shadowOf(AppHost.app()).checkActivities(true); // a device with no app for the store link
        assertTrue(client.shouldOverrideUrlLoading(view, "examplestudionook://9780000000001"));
        assertFalse(game.isFinishing());

        // a confirm dismissed with Back answers the page's script as Cancel
        JsResult result = Shadow.newInstanceOf(JsResult.class);
        // Returning true means the screen shows its own dialog and answers the JsResult itself.
        assertTrue(AppHost.web(view).getWebChromeClient().onJsConfirm(view, url, "Start over?", result));
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        AppHost.idle();
        assertTrue(shadowOf(result).wasCancelled());

        // The closer bridge finishes the activity.
        call(game, "closer", "close");
        assertTrue(game.isFinishing());
    }

    static String last(Activity game) {
        return AppHost.web(view(game)).getLastLoadedUrl();
    }

    static String title(GameActivity game) {
        ActionBar bar = game.getSupportActionBar();
        // Returns null when DISPLAY_SHOW_TITLE is off, whatever text the bar holds, so null means
        // no title is shown.
        return (bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) == 0 ? null : bar.getTitle().toString();
    }

    static String menu(GameActivity game) {
        RoboMenu menu = new RoboMenu(game);
        game.onCreateOptionsMenu(menu);
        // Gives "" for an empty menu, otherwise the first item's id and title; for example "0
        // Stats".
        return menu.size() == 0 ? "" : menu.getItem(0).getItemId() + " " + menu.getItem(0).getTitle();
    }

    @Test
    public void statsAndAchievementsModes() throws Exception {
        Omnibus game = open(Omnibus.class, play("harbor-lights"));
        assertNull(title(game));
        // In game mode there is no title, and the menu offers Stats with id 0.
        assertEquals("0 Stats", menu(game));
        shadowOf(game).clickMenuItem(0);
        assertEquals("Stats", title(game));
        // Stats mode loads a guarded showStats script, and the statsMode bridge then reports true.
        assertTrue(last(game).startsWith("javascript:if (window.showStats) try {window.showStats();}"));
        assertEquals(true, call(game, "statsMode", "get"));
        assertEquals("3 Achievements", menu(game));
        // From stats, item 3 opens achievements: statsMode reports false and the menu is empty.
        shadowOf(game).clickMenuItem(3);
        assertEquals("Achievements", title(game));
        assertTrue(last(game).contains("window.showAchievements()"));
        assertEquals(false, call(game, "statsMode", "get"));
        assertEquals("", menu(game));
        // Back from achievements returns to stats. Up from stats returns to game mode with the
        // title hidden.
        game.onBackPressed();
        assertEquals("Stats", title(game));
        shadowOf(game).clickMenuItem(android.R.id.home);
        assertNull(title(game));
        assertTrue(last(game).contains("window.showStats()"));

        shadowOf(game).clickMenuItem(0);
        // The three arguments are passed on to window.redirectScene as quoted strings, and the
        // screen leaves stats mode.
        call(game, "statsMode", "redirectFromStats", "ch2", "fight", "12");
        assertNull(title(game));
        assertTrue(last(game).contains("window.redirectScene(\"ch2\",\"fight\",\"12\")"));
        shadowOf(game).clickMenuItem(0);
        // returnToGame also leaves stats, so statsMode reports false.
        call(game, "statsMode", "returnToGame");
        assertEquals(false, call(game, "statsMode", "get"));
        assertTrue(last(game).contains("window.showStats()"));
        // Back in game mode finishes the screen instead of changing mode.
        game.onBackPressed();
        assertTrue(game.isFinishing());
    }

    @Test
    @Config(shadows = UpNavigation.class)
    public void upInGameModeAndOnTheHeroImageGoesBackToMainActivity() throws Exception {
        Intent intent = play("harbor-lights");
        // Up from both screens must name MainActivity as the parent, which the UpNavigation shadow
        // records, and must finish the screen.
        for (Activity screen : new Activity[] {open(Omnibus.class, intent), open(HeroImageActivity.class, intent)}) {
            shadowOf(screen).clickMenuItem(android.R.id.home);
            UpNavigation up = Shadow.extract(screen);
            assertEquals(MainActivity.class.getName(), up.parent.getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void upgradeAndAchievementsScreensAskForTheirScenes() throws Exception {
        FragmentActivity main = (FragmentActivity) AppHost.launch();
        Intent intent = press(main, "iron-keep", "play");
        // A plain game gets "?", while achievements get "?achievements=1" and the title Omnibus.
        assertEquals("?", call(open(Omnibus.class, intent), "androidQueryString", "get"));
        AchievementsActivity achievements = open(AchievementsActivity.class, intent);
        assertEquals("?achievements=1", call(achievements, "androidQueryString", "get"));
        assertEquals("Omnibus", title(achievements));
        // Both presses reuse the same main activity; each one rewrites its game's file and opens
        // that game's details again.
        Intent upgradeIntent = press(main, "iron-keep", "restorePurchases");
        Intent restoreIntent = press(main, "harbor-lights", "restorePurchases");
        // iron-keep sells more than adfree: its upgrade screen; harbor-lights only adfree: restore
        UpgradeActivity upgrade = open(UpgradeActivity.class, upgradeIntent);
        // The upgrade screen forces the choicescript_upgrade scene and has the title Upgrade.
        assertEquals("?forcedScene=choicescript_upgrade", call(upgrade, "androidQueryString", "get"));
        assertEquals("Upgrade", title(upgrade));
        UpgradeActivity restore = open(UpgradeActivity.class, restoreIntent);
        // The restore screen adds omnibusRestore=1 to the same scene and has the title Restore.
        assertEquals("?forcedScene=choicescript_upgrade&omnibusRestore=1", call(restore, "androidQueryString", "get"));
        assertEquals("Restore", title(restore));
    }

    @Test
    public void savesGoToPrefsGameFilesOrDatabase() throws Exception {
        Omnibus game = open(Omnibus.class, play("harbor-lights"));
        // Keys take the form PS<gameId>PS<name>. login is kept in the prefs under login,
        // cache_scenes is kept as a file in the game folder, and state is kept elsewhere.
        String login = "PSharbor-lightsPSlogin", cache = "PSharbor-lightsPScache_scenes", state = "PSharbor-lightsPSstate";
        File cacheFile = new File(game.getFilesDir(), "choicescript-active/harbor-lights/cache_scenes");
        // Both an unknown key and a null key read as null.
        assertNull(call(game, "androidStorage", "getItem", state));
        assertNull(call(game, "androidStorage", "getItem", (Object) null));
        call(game, "androidStorage", "setItem", login, "mara@example.org");
        call(game, "androidStorage", "setItem", cache, "{\"startup\":1}");
        call(game, "androidStorage", "setItem", state, "{\"scene\":\"startup\"}");
        // A second setItem replaces the first value, so ch2 is read back.
        call(game, "androidStorage", "setItem", state, "{\"scene\":\"ch2\"}");
        assertEquals("mara@example.org", game.getSharedPreferences("prefs", 0).getString("login", null));
        assertEquals("{\"startup\":1}", new String(Files.readAllBytes(cacheFile.toPath())));
        assertEquals("mara@example.org", call(game, "androidStorage", "getItem", login));
        assertEquals("{\"startup\":1}", call(game, "androidStorage", "getItem", cache));
        assertEquals("{\"scene\":\"ch2\"}", call(game, "androidStorage", "getItem", state));
        // removeItem clears each kind of key: afterwards the cache file is deleted and the login
        // pref is gone.
        for (String key : new String[] {login, cache, state}) {
            call(game, "androidStorage", "removeItem", key);
            assertNull(call(game, "androidStorage", "getItem", key));
        }
        assertFalse(cacheFile.exists());
        assertFalse(game.getSharedPreferences("prefs", 0).contains("login"));

        try {
            // ".." as the game id would put cache_evil outside the game folders. The key is
            // rejected with IllegalArgumentException, and nothing is written.
            call(game, "androidStorage", "setItem", "PS..PScache_evil", "x");
            fail("a key outside the game folders was taken");
        } catch (IllegalArgumentException expected) {
            assertFalse(new File(game.getFilesDir(), "cache_evil").exists());
        }
    }

    @Test
    public void soundPlaysOnlyFilesOfTheGameFolder() throws Exception {
        Omnibus game = open(Omnibus.class, play("harbor-lights"));
        File bell = new File(game.getFilesDir(), "choicescript-active/harbor-lights/sounds/bell.mp3");
        bell.getParentFile().mkdirs();
        Files.write(bell.toPath(), new byte[] {1, 2, 3});
        // Registers the file with the media player shadow so that it can be prepared: 1000 ms
        // long, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bell.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        SoundPlayer sound = (SoundPlayer) AppHost.web(view(game)).getJavascriptInterface("androidSound");
        // The path is taken relative to the game's own folder.
        AppHost.invoke(sound, "playSound", "sounds/bell.mp3");
        // The first player is kept so that the test can see it released after the rejected call.
        MediaPlayer player = sound.player;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(DataSource.toDataSource(bell.getAbsolutePath()), shadowOf(player).getDataSource());
        // a sibling folder sharing the game id as prefix is outside
        AppHost.invoke(sound, "playSound", "../harbor-lights2/bell.mp3");
        assertNull(sound.player);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void urlSupportCountsRealHandlersOnly() throws Exception {
        Omnibus game = open(Omnibus.class, play("harbor-lights"));
        // Without a registered https handler the link is not supported.
        assertEquals(false, call(game, "urlSupport", "isSupported", "https://www.example.org/forum"));
        handler(new ComponentName("org.example.browser", "org.example.browser.View"), "https");
        // A handler in the android package with the fallback component does not count, so market
        // links stay unsupported; a null URL is also unsupported.
        handler(new ComponentName("android", "com.android.fallback.Fallback"), "market");
        assertEquals(true, call(game, "urlSupport", "isSupported", "https://www.example.org/forum"));
        assertEquals(false, call(game, "urlSupport", "isSupported", "market://details?id=com.example.harbor"));
        assertEquals(false, call(game, "urlSupport", "isSupported", (Object) null));
    }

    static void handler(ComponentName activity, String scheme) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // The activity is registered first so that the filter can be attached to it.
        shadowOf(AppHost.app().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(AppHost.app().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    @Test
    public void readyToPlayReminder() throws Exception {
        Omnibus game = open(Omnibus.class, play("harbor-lights"));
        ShadowAlarmManager alarms = shadowOf(game.getSystemService(AlarmManager.class));
        // After two calls only one alarm remains. Its trigger is 1700000000 × 1000 + 6000 =
        // 1700000006000 ms, RTC_WAKEUP.
        call(game, "notificationBridge", "scheduleNotification", 1000L);
        call(game, "notificationBridge", "scheduleNotification", 1700000000L);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(1700000006000L, alarm.getTriggerAtMs());
        // Firing the alarm posts the Ready to play notification titled Omnibus, which opens
        // Omnibus with the gameId extra.
        alarms.fireAlarm(alarm);
        AppHost.idle();
        NotificationManager notifications = game.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Ready to play", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Omnibus", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Omnibus.class.getName(), opens.getComponent().getClassName());
        assertEquals("harbor-lights", opens.getStringExtra("gameId"));

        call(game, "notificationBridge", "scheduleNotification", 2000L);
        ActivityManager.RunningAppProcessInfo away = new ActivityManager.RunningAppProcessInfo(game.getPackageName(), 1, null);
        away.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(game.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(away));
        // Cancelling while the process is cached leaves the alarm in place; only in the foreground
        // does cancelNotification remove it.
        call(game, "notificationBridge", "cancelNotification");
        assertEquals(1, alarms.getScheduledAlarms().size());
        away.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        call(game, "notificationBridge", "cancelNotification");
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
