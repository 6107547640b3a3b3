/*
 * Runs on the main thread for one navigation request that needs the game's files. It first swaps
 * any waiting download into place. If the active folder then exists, it may start free-to-win play
 * and then navigates. Otherwise it shows a cancelable progress dialog, attaches a
 * DownloadListener, and starts an install if none is running. On success that listener swaps the
 * files and repeats this same request.
 */
package com.lanrador.choicescript.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lanrador.choicescript.MainActivity;
import com.telvotia.o.R;

import java.io.File;

class GameLaunchRunnable implements Runnable {
   final GameDetailsFragment fragment;
   final int requestId;
   final Bundle args;

   GameLaunchRunnable(GameDetailsFragment fragment, int requestId, Bundle args) {
      this.fragment = fragment;
      this.requestId = requestId;
      this.args = args;
   }

   @Override
   public void run() {
      File active = fragment.rotateWaitingToActive();
      if (active.exists()) {
         // Free-to-win starts only for the game screen, for a game the catalog flags "freeToWin"
         // whose adfree SKU is not owned.
         if (!fragment.purchasedAdfree && fragment.gameInfo.optBoolean("freeToWin")
                 && requestId == R.id.game) {
            MainActivity mainActivity = (MainActivity) fragment.getActivity();
            mainActivity.startFreeToWin(fragment.gameId);
         }
         fragment.navigate(requestId, args);
      } else {
         ProgressDialog dialog = new ProgressDialog(fragment.getContext());
         dialog.setMessage("Loading");
         dialog.setIndeterminate(true);
         dialog.setCancelable(true);
         dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                 new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                       // The Cancel button and a back-press cancel both only clear the listener,
                       // so no launch follows when the download ends.
                       fragment.gameDownloader.setListener(null);
                    }
                 });
         // The listener is attached before the dialog shows and before any install starts, so even
         // a quick install reports back to it.
         fragment.gameDownloader.setListener(new DownloadListener(GameLaunchRunnable.this, dialog));

         dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
               fragment.gameDownloader.setListener(null);
            }
         });
         dialog.show();

         // render may already have started the install; otherwise the url and user agent that
         // render saved are used to start it again.
         if (!fragment.gameDownloader.isInstalling()) {
            fragment.gameDownloader.install(fragment.url, fragment.userAgent, fragment.getContext());
         }
      }
   }
}
