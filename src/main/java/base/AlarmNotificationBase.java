/*
 * Turns a fired alarm broadcast into a notification. It makes sure the notification channel
 * exists, builds an intent back to the activity named in the broadcast, carrying the same gameId,
 * and posts a notification that opens that activity. The broadcast is expected to carry the extras
 * original_activity, gameId and alarm_message.
 */
package base;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.telvotia.o.R;

/**
 * Receives the alarm set by NotificationScheduler and posts its message as a notification that
 * opens the activity that scheduled it.
 */
public class AlarmNotificationBase extends BroadcastReceiver {
	private static final String CHANNEL_ID = "Reminders";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Channels exist only from Android O. Creating a channel whose id already exists is
		// allowed, so doing it on every alarm is harmless.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Reminders", NotificationManager.IMPORTANCE_DEFAULT);
			context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
		}

		Intent activityIntent = new Intent();
		// The target class name comes from the broadcast's extra, so that extra must be present.
		activityIntent.setClassName(context, intent.getStringExtra("original_activity"));
		activityIntent.putExtra("gameId", intent.getStringExtra("gameId"));
		// NEW_TASK is required when starting an activity from a receiver's context. CLEAR_TOP
		// together with SINGLE_TOP reuses an instance already on top instead of stacking another.
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT means alarms share one PendingIntent, and its
		// extras are replaced by the latest gameId.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, activityIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_logo)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(intent.getStringExtra("alarm_message"))
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		// Notification id 0 is used for every post, so a newer reminder replaces one that is still
		// showing.
		NotificationManagerCompat.from(context).notify(0, builder.build());
	}
}
