/*
 * Runs on the main thread after a successful download: it dismisses the progress dialog, then
 * repeats the original launch with the same request id and arguments.
 */
package com.lanrador.choicescript.fragments;

class DismissAndLaunchRunnable implements Runnable {
   final DownloadListener downloadListener;

   DismissAndLaunchRunnable(DownloadListener listener) {
      downloadListener = listener;
   }

   @Override
   public void run() {
      downloadListener.dialog.dismiss();
      final GameLaunchRunnable launcher = downloadListener.launcher;
      launcher.fragment.navigateTo(launcher.requestId, launcher.args);
   }
}
