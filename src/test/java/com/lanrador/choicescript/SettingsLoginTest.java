/*
 * Robolectric tests that drive the settings tab and the login page through their page-script
 * calls. They check the stored preferences, the state handed back to the page, dialogs, started
 * intents and owned purchases. The tab helper switches bottom-navigation items, so each test
 * launches the activity first and then moves between tabs through it. The first test takes one
 * settings page through update, notifications, debug, deleteProfile and login in turn. The second
 * logs in from the login page, sees the purchases reach the store tab, then logs out from
 * settings.
 */
package com.lanrador.choicescript;

import static com.lanrador.choicescript.GameDetailsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;

import app.billing.BillingManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanrador.choicescript.fragments.BaseWebFragment;
import com.telvotia.o.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings tab and the login page it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsLoginTest {
    /**
     * Selecting the item as a tap would, then running AppHost.idle before AppHost.page is read,
     * means the returned fragment is the one this selection shows and not the tab shown before it.
     */
    static BaseWebFragment tab(Activity activity, int id) {
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(id);
        AppHost.idle();
        return AppHost.loaded(AppHost.page((FragmentActivity) activity));
    }

    @Test
    public void settingsShowAndStoreThePreferences() throws Exception {
        Activity activity = AppHost.launch();
        BaseWebFragment page = tab(activity, R.id.settings);
        JSONObject state = AppHost.injected(page);
        assertEquals("4.2.6.64", state.getString("version"));
        assertEquals("gamma-romance.example", state.getString("emailDomain"));
        assertEquals("subscribed", state.getString("subscriptionStatus"));
        // Before any login, loginEmail reaches the page as JSON null, not as an empty string.
        assertTrue(state.isNull("loginEmail"));

        // update takes one JSON object of changes. The zoom is kept as the string "1.25", but
        // subscriptionStatus "unsubscribed" is stored as the boolean subscribed=false and read
        // back in text form.
        js(page, "update", "{\"preferredZoom\":\"1.25\",\"subscriptionStatus\":\"unsubscribed\"}");
        SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        assertEquals("1.25", prefs.getString("preferredZoom", null));
        assertFalse(prefs.getBoolean("subscribed", true));
        state = AppHost.injected(page);
        assertEquals("1.25", state.getString("preferredZoom"));
        assertEquals("unsubscribed", state.getString("subscriptionStatus"));

        // With notifications blocked at the system level, the call must not drop the subscription;
        // it keeps subscribed true and only raises the Allow Notifications dialog.
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        js(page, "notifications"); // subscribed, but the system blocks notifications
        assertTrue(prefs.getBoolean("subscribed", false));
        assertEquals("Allow Notifications", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        js(page, "debug");
        // The dialog shows up later than the call, so the test waits for its title; its message
        // must then equal the clipboard's first item, which means the text shown was also copied.
        AppHost.await(() -> "Firebase token".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage(),
                clipboard.getPrimaryClip().getItemAt(0).getText());

        // The email is URL-encoded into the query ('+' becomes %2B and '@' becomes %40), and the
        // page is opened with ACTION_VIEW.
        js(page, "deleteProfile", "reader+1@example.com");
        Intent browser = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.fictionhouse.example/delete-my-profile/?email=reader%2B1%40example.com", browser.getDataString());

        js(page, "login");
        assertEquals("login", AppHost.page((FragmentActivity) activity).getPageName());
    }

    @Test
    public void loginStoresPurchasesUntilLogout() throws Exception {
        Activity activity = AppHost.launch();
        js(tab(activity, R.id.settings), "login");
        BaseWebFragment login = AppHost.loaded(AppHost.page((FragmentActivity) activity));
        // A login reply with purchases but no id is rejected, and nothing is written under login.
        assertThrows(RuntimeException.class, () -> js(login, "recordLogin", "reader@example.com", "{\"purchases\":[]}"));
        SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        assertFalse(prefs.contains("login"));

        // The stored login is the reply's id, not the email. The two purchase SKUs come in mixed
        // case.
        js(login, "recordLogin", "reader@example.com", "{\"id\":\"acct-7\",\"purchases\":[\"Iron-Keep.ADFREE\",\"tidewater-hall.adfree\"]}");
        assertEquals("acct-7", prefs.getString("login", null));
        BaseWebFragment settings = AppHost.loaded(AppHost.page((FragmentActivity) activity)); // back
        assertEquals("reader@example.com", AppHost.injected(settings).getString("loginEmail"));
        // Owned SKUs are filled in after the call returns, so the test waits for both before
        // reading the store tab.
        AppHost.await(() -> BillingManager.getInstance(activity).getOwnedSkus().size() == 2);
        JSONArray games = AppHost.injected(tab(activity, R.id.store)).getJSONArray("games");
        for (int i = 0; i < games.length(); i++) {
            JSONObject game = games.getJSONObject(i);
            // The gameId is passed as the assertion message, so a failure names the game. Every
            // listed game except harbor-lights must show as purchased.
            assertEquals(game.getString("gameId"), !game.getString("gameId").equals("harbor-lights"), game.optBoolean("purchased"));
        }

        settings = tab(activity, R.id.settings);
        // Setting loginEmail to JSON null is the logout: the login key is removed, the page sees
        // null again, and the owned SKUs empty out later, hence the wait.
        js(settings, "update", "{\"loginEmail\":null}");
        assertFalse(prefs.contains("login"));
        assertTrue(AppHost.injected(settings).isNull("loginEmail"));
        AppHost.await(() -> BillingManager.getInstance(activity).getOwnedSkus().isEmpty());
        assertTrue(BillingManager.getInstance(activity).getOwnedSkus().isEmpty());
    }
}
