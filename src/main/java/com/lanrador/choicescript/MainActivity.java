package com.lanrador.choicescript;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.Navigation;

import common.Navigator;

import com.telvotia.o.R;

/** The launcher activity: hosts the navigation graph (game catalog, details, login, credits). */
public class MainActivity extends AppCompatActivity implements Navigator {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    public void navigate(int action, Bundle args) {
        Navigation.findNavController(this, R.id.nav_host_fragment).navigate(action, args);
    }

    /**
     * Called before a free-to-win game is played without adfree: records in the "prefs"
     * preferences that the free-to-win start happened for that game.
     */
    public void startFreeToWin(String gameId) {
        getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("freeToWin." + gameId, true)
                .apply();
    }
}
