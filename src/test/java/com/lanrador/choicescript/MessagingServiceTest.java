/*
 * Robolectric tests for MessagingService. A message is built from a Bundle with "gcm.notification"
 * keys and handed straight to onMessageReceived. The tests expect an "Announcements" notification
 * whose content intent opens MainActivity and carries only the "game" data. They also expect a
 * message with no notification part to post nothing.
 */
package com.lanrador.choicescript;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    /**
     * The "gcm.notification.e" flag set to "1" marks the bundle as a notification message carrying
     * the title and body below.
     */
    static RemoteMessage message(String title, String body, String game) {
        Bundle bundle = new Bundle();
        bundle.putString("gcm.notification.e", "1");
        bundle.putString("gcm.notification.title", title);
        bundle.putString("gcm.notification.body", body);
        // A null game leaves the key out, giving a message with no data.
        if (game != null) bundle.putString("game", game);
        return new RemoteMessage(bundle);
    }

    @Test
    public void announcementOpensTheCatalogWithTheMessageData() throws Exception {
        AppHost.launch();
        MessagingService service = Robolectric.setupService(MessagingService.class);
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        service.onMessageReceived(message("New: Tidewater Hall", "Return to the coast.", "tidewater-hall"));

        assertEquals("Announcements", manager.getNotificationChannel("Announcements").getName());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Announcements", shown.getChannelId());
        assertEquals("New: Tidewater Hall", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Return to the coast.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("tidewater-hall", opens.getStringExtra("game"));
        // The notification keys themselves are not copied into the intent's extras.
        assertFalse(opens.getExtras().containsKey("gcm.notification.title"));

        // a later message without data is shown beside it; the earlier intent keeps its data
        service.onMessageReceived(message("Sale", "All games half price.", null));
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        // The new notification is found by identity, so the test does not depend on the order the
        // list is returned in.
        Notification latest = shadowOf(manager).getAllNotifications().stream().filter(n -> n != shown).findFirst().get();
        assertEquals("Sale", latest.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(shadowOf(latest.contentIntent).getSavedIntent().getStringExtra("game"));
        // The second notification does not overwrite the extras of the first one's pending intent.
        assertEquals("tidewater-hall", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("game"));

        // a data-only message has no announcement to show
        Bundle data = new Bundle();
        data.putString("game", "iron-keep");
        // This bundle has no notification keys, only data.
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
    }
}
