/*
 * Starts the app under Robolectric through AppHost and prints a summary of the first screen. It
 * launches the launcher activity, serves and finishes the first page, and waits for later
 * re-renders. It then reads the navigation destination, the page's name and URL, and the games
 * list from the state scripts injected into the page, and ends by reporting how many Firebase apps
 * were initialised.
 */
package com.lanrador.choicescript;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.lanrador.choicescript.fragments.BaseWebFragment;
import com.telvotia.o.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host here, Robolectric (README: the start command), and prints what the
 * screen shows: the activity, the destination and tab on screen, and the games in the page.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Activity activity = AppHost.launch();
        BaseWebFragment page = AppHost.loaded(AppHost.page((FragmentActivity) activity));
        // the catalog refresh from the server ends in a re-render
        int before = AppHost.web(AppHost.view(page)).scripts.size();
        AppHost.await(() -> AppHost.web(AppHost.view(page)).scripts.size() > before + 1);
        NavController main = Navigation.findNavController(activity, R.id.nav_host_fragment);
        System.out.println("Activity:    " + activity.getClass().getName());
        // The resource entry name turns the destination's numeric id into its readable name from
        // the navigation graph.
        System.out.println("Destination: " + activity.getResources().getResourceEntryName(main.getCurrentDestination().getId()));
        System.out.println("Tab:         " + page.getPageName() + " (" + page.getClass().getSimpleName() + ")");
        System.out.println("Page:        " + AppHost.web(AppHost.view(page)).getLastLoadedUrl() + " (served by the app's asset loader)");
        JSONObject state = AppHost.injected(page);
        JSONArray games = state.getJSONArray("games");
        System.out.println("Games:       " + games.length());
        for (int i = 0; i < games.length(); i++) {
            JSONObject game = games.getJSONObject(i);
            // join puts each author in JSON quotes, which replace removes. A two-author game
            // prints as Ann Vale, B rather than in quoted form.
            System.out.println("  " + game.optString("title") + " by " + game.optJSONArray("authors").join(", ").replace("\"", "")
                    + (game.optBoolean("freeToWin") ? " (free to win)" : "") + "  " + game.optString("url")
                    + "\n    " + game.optString("shortDesc"));
        }
        // names lists every key collected from the window.injected scripts, games included.
        System.out.println("Also injected: " + state.names());
        System.out.println("Firebase:    " + com.google.firebase.FirebaseApp.getApps(activity).size() + " app(s) initialised");
    }
}
