/*
 * Plays one sound file at a time from the current game's folder in app storage, releasing any
 * previous MediaPlayer before starting a new one. stop releases the player and clears the field,
 * so a later call starts fresh.
 */
package com.lanrador.choicescript.game;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.IOException;

public class SoundPlayer {
    final GameActivity activity;
    MediaPlayer player;

    SoundPlayer(GameActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void playSound(String filename) {
        Log.v(activity.logTag, "playing sound mygame/" + filename);
        if (player != null) {
            stop();
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            // Locate the sound file
            File soundDir = new File(activity.getFilesDir(), "choicescript-active/" + activity.getGameId());
            File soundFile = new File(soundDir, filename);
            // The trailing separator makes the prefix test reject sibling folders sharing a name
            // prefix, and canonical paths resolve '..', so a name like '../x.ogg' is refused and
            // the player released.
            String soundDirPath = soundDir.getCanonicalPath() + File.separator;
            if (!soundFile.getCanonicalPath().startsWith(soundDirPath)) {
                Log.e(activity.logTag, "Sound file outside game folder: " + filename);
                stop();
                return;
            }

            // Play the sound
            player.setDataSource(soundFile.getAbsolutePath());
            // prepare blocks until the file is ready, so start can follow directly; an IOException
            // is logged and rethrown unchecked.
            player.prepare();
        } catch (IOException e) {
            Log.e(activity.logTag, "Error playing sound", e);
            throw new RuntimeException(e);
        }
        player.start();
    }

    @JavascriptInterface
    public void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
