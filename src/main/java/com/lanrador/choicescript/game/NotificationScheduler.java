/*
 * Exposes two page-callable methods that set or clear a single wake-up alarm, which later
 * broadcasts to AlarmNotification with a fixed message, the activity's class name and the game id.
 * Both methods build the same PendingIntent, so scheduling first clears any alarm left by an
 * earlier call, and cancelling matches whatever was set. Cancelling only happens while the app's
 * process is in the foreground.
 */
package com.lanrador.choicescript.game;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.List;

public class NotificationScheduler {
    private final GameActivity activity;

    NotificationScheduler(GameActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns true if the app is currently in the foreground.
     *
     * @return true if the app is currently in the foreground
     */
    private boolean isAppInForeground() {
        // Scans the running processes for one named after the package at foreground importance; a
        // null list from the system counts as background.
        ActivityManager activityManager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            Log.v(activity.logTag, "Null process list");
            return false;
        }

        final String packageName = activity.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Request code 0 and the same target class make every call yield a matching PendingIntent, so
     * AlarmManager.cancel removes an alarm set with an earlier one, and FLAG_UPDATE_CURRENT
     * refreshes its extras.
     */
    private PendingIntent createAlarmIntent() {
        Intent intent = new Intent(activity, AlarmNotification.class);
        intent.putExtra("alarm_message", "Ready to play");
        intent.putExtra("original_activity", activity.getClass().getName());
        intent.putExtra("gameId", activity.getGameId());
        return PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @JavascriptInterface
    public void cancelNotification() {
        Log.v(activity.logTag, "request to cancel notification");
        if (isAppInForeground()) {
            Log.v(activity.logTag, "canceling");
            AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(createAlarmIntent());
        }
    }

    @JavascriptInterface
    public void scheduleNotification(long wakeupTimeSeconds) {
        final long padding = 6L;
        // The argument is wall-clock time in epoch seconds, since RTC_WAKEUP expects millis since
        // the epoch; six seconds are added before conversion, so 1000 becomes 1006000.
        final long wakeupTimeMillis = (wakeupTimeSeconds + padding) * 1000L;
        Log.v(activity.logTag, "scheduleNotification: " + wakeupTimeMillis);

        // cancel and start a new one
        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createAlarmIntent());
        alarmManager.set(AlarmManager.RTC_WAKEUP, wakeupTimeMillis, createAlarmIntent());
        Log.v(activity.logTag, "scheduled");
    }
}
