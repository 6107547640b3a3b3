/*
 * Receives the result of one game download on behalf of a waiting launch. Both callbacks first
 * clear themselves from the downloader. A failure closes the dialog and shows an alert. A success
 * moves the waiting copy into the active folder before the relaunch is posted, so the relaunch
 * finds the game files and navigates instead of starting a new download. UI work goes through
 * runOnMainThread.
 */
package com.lanrador.choicescript.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import app.billing.ServiceWorkerInstaller;

class DownloadListener implements ServiceWorkerInstaller.InstallListener {
   final GameLaunchRunnable launcher;
   final ProgressDialog dialog;

   DownloadListener(GameLaunchRunnable launcher, ProgressDialog dialog) {
      this.launcher = launcher;
      this.dialog = dialog;
   }

   @Override
   public void onFailure() {
      launcher.fragment.gameDownloader.setListener(null);
      launcher.fragment.runOnMainThread(new Runnable() {
         @Override
         public void run() {
            dialog.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(launcher.fragment.getContext());
            builder.setMessage("A problem occurred downloading the game file. Please check your internet connection and try again.");
            builder.setTitle("Problem");
            builder.setPositiveButton("OK", null);
            builder.show();
         }
      });
   }

   @Override
   public void onSuccess() {
      launcher.fragment.gameDownloader.setListener(null);
      launcher.fragment.rotateWaitingToActive();
      launcher.fragment.runOnMainThread(new DismissAndLaunchRunnable(DownloadListener.this));
   }
}
