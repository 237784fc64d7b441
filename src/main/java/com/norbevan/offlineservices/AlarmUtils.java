/*
 * Schedules and cancels a repeating wakeup alarm whose broadcast goes to
 * LocationTrackingServiceRestartReceiver and carries the access token as an extra. Both methods
 * build their PendingIntent from the same request code and target component, so cancelAlarm finds
 * the alarm that scheduleInexactRepeatingAlarm set.
 */
package com.norbevan.offlineservices;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class AlarmUtils {

    private static final int ALARM_REQUEST_CODE = 1001;

    public static void scheduleInexactRepeatingAlarm(Context context, String accessToken) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, LocationTrackingServiceRestartReceiver.class);
        intent.putExtra("accessToken", accessToken);
        // FLAG_UPDATE_CURRENT puts the new token extra into any matching PendingIntent that
        // already exists, instead of making a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Schedule the alarm to repeat every 5 minutes
        long fiveMinutesInMillis = 5 * 60 * 1000;
        // The alarm uses elapsed time and wakes the device. It first fires 300000 ms from now and
        // then every 300000 ms.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + fiveMinutesInMillis, fiveMinutesInMillis, pendingIntent);
    }

    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, LocationTrackingServiceRestartReceiver.class);
        // Intent extras are not used when PendingIntents are matched, so this intent finds the
        // scheduled one even though it has no token.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        alarmManager.cancel(pendingIntent);
    }
}
