/*
 * Turns each push message that carries a notification payload into a system notification which,
 * when tapped, opens MainActivity with the message's data pairs as intent extras. Each message
 * makes sure the "Announcements" channel exists, builds the intent, wraps it in a PendingIntent
 * keyed by the shared counter, and posts the notification through NotificationManagerCompat.
 */
package com.lanrador.choicescript;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.telvotia.o.R;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService {
   private static final String tag = MessagingService.class.getSimpleName();
   // Shared by every instance, so each announcement keeps its own notification and intent.
   private static int notificationId = 1;

   /**
    * Channels only exist from Android O, so older versions return early; registering an id that
    * already exists does not add a second channel, so calling this for every message is harmless.
    */
   private void createChannel() {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
         return;
      }

      CharSequence name = getString(R.string.channel_name);
      String description = getString(R.string.channel_description);
      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      // This id must match the one given to the notification builder, or the notification has no
      // channel to post to on Android O and later.
      NotificationChannel channel = new NotificationChannel("Announcements", name, importance);
      channel.setDescription(description);

      NotificationManager notificationManager = getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(channel);
   }

   @Override
   public void onMessageReceived(RemoteMessage remoteMessage) {
      Log.v(tag, "onMessageReceived " + remoteMessage);

      RemoteMessage.Notification message = remoteMessage.getNotification();
      // A data-only message has no announcement to show.
      if (message == null) {
         return;
      }

      createChannel();

      Intent intent = new Intent(this, MainActivity.class);
      // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity on top of the stack is reused and
      // receives the new intent, rather than a fresh instance being stacked.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
            Intent.FLAG_ACTIVITY_SINGLE_TOP);

      Bundle bundle = new Bundle();
      // Every data value is copied as a string extra, so the opened activity reads the same keys
      // that were sent in the message.
      for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
         bundle.putString(entry.getKey(), entry.getValue());
      }
      intent.putExtras(bundle);

      // The post-increment hands the current counter to the PendingIntent as its request code and
      // then advances it, so the notify call below sees the next value: with the counter at 1, the
      // request code is 1 and the notification id is 2. FLAG_IMMUTABLE is required when targeting
      // Android 12 and later.
      PendingIntent resultPendingIntent = PendingIntent.getActivity(
            this,
            notificationId++,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

      NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"Announcements")
            .setSmallIcon(R.drawable.ic_logo)
            .setContentTitle(message.getTitle())
            .setContentText(message.getBody())
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(resultPendingIntent)
            .setAutoCancel(true);

      NotificationManagerCompat manager = NotificationManagerCompat.from(this);
      manager.notify("", notificationId, builder.build());
   }
}
