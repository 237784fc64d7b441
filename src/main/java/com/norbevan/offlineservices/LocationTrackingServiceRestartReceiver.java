/*
 * Receives the repeating alarm broadcast set by AlarmUtils and restarts LocationTrackingService
 * when that service is not among the running services. Before starting it, the receiver passes the
 * broadcast's token to the service's static setter. If the platform refuses a foreground-service
 * start from the background, the receiver posts a notification that opens the app instead. Other
 * start errors are only logged.
 */
package com.norbevan.offlineservices;

import android.app.ActivityManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

public class LocationTrackingServiceRestartReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "NorbevanLocationTrackingServiceChannel";
    /**
     * Assigned at the start of each onReceive and used by showNotification, so showNotification
     * must not run before onReceive has set it.
     */
    Context applicationContext;
    private static final String TAG = "IONIC_PLUGIN";
    private static final int LOCATION_TRACKING_FAILED_NOTIFICATION_ID = 15;

    @Override
    public void onReceive(Context context, Intent intent) {

        applicationContext = context.getApplicationContext();

        logMessage("Location tracking service running check request received", context);

        boolean isServiceRunning = isRunning(context);

        if (!isServiceRunning) {
            // getExtras() is null when the intent has no extras, so this line needs the token
            // extra that AlarmUtils adds. A missing key gives "".
            String accessToken = intent.getExtras().getString("accessToken", "");
            LocationTrackingService.setAccessToken(accessToken);

            Intent serviceIntent = new Intent(context, LocationTrackingService.class);

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
            } catch (ForegroundServiceStartNotAllowedException ex) {
                logMessage("ForegroundServiceStartNotAllowedException: " + ex.getMessage(), context);
                Intent notificationIntent = applicationContext.getPackageManager()
                        .getLaunchIntentForPackage(applicationContext.getPackageName());
                showNotification(LOCATION_TRACKING_FAILED_NOTIFICATION_ID, notificationIntent, "Location tracking failed", "Please relaunch the app", false);
            } catch (Exception ex) {
                logMessage("Error starting location tracking service: " + ex.getMessage(), context);
            }
        }
    }

    /**
     * Posts on CHANNEL_ID, which this class never creates, so on API 26+ the channel must already
     * exist for the notification to show. Request code 0 with FLAG_UPDATE_CURRENT reuses one
     * PendingIntent and replaces its intent each time.
     */
    void showNotification(int notifyId, Intent intent, String title, String message, Boolean isOngoing) {
        PendingIntent pendingIntent = PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setColor(ContextCompat.getColor(applicationContext, R.color.notificationColor))
                .setCategory(NotificationCompat.CATEGORY_NAVIGATION)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOngoing(isOngoing);

        // An empty message leaves the notification with only a title.
        if (!message.isEmpty()) {
            notificationBuilder.setContentText(message);
        }

        NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notifyId, notificationBuilder.build());
    }

    /**
     * Compares each running service's class name with LocationTrackingService. From API 26,
     * getRunningServices still lists the calling app's own services.
     */
    public static boolean isRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (LocationTrackingService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs to logcat and the file log, and catches any exception so logging failures do not escape
     * onReceive.
     */
    private void logMessage(String message, Context context) {
        try {
            Log.d(TAG, "LocationTrackingServiceRestartReceiver: " + message);
            LoggingService logService = LoggingService.getInstance(context);
            logService.log(Log.DEBUG, TAG, message);
        } catch (Exception e) {
            Log.d(TAG, "LocationTrackingServiceRestartReceiver: " + e.getMessage());
        }
    }
}
