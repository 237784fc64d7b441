/*
 * A foreground service that waits for network connectivity and then starts a data sync. onCreate
 * sets the static running flag, posts an ongoing notification, enters the foreground and starts a
 * Timer that checks the network every 5000 ms. The first check that finds an active network
 * cancels the timer task, enqueues a one-time DataSyncWorker carrying the static token, and stops
 * the service 5000 ms later on the main thread. InternetWaitingWorker sets the token and starts
 * this service.
 */
package com.norbevan.offlineservices;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.Timer;
import java.util.TimerTask;

public class InternetWaitingService extends Service {
    private static final String TAG = "IONIC_PLUGIN";
    private static final int INTERNET_CHECK_POLLING_PERIOD = 5000;
    /**
     * This static field is shared with InternetWaitingWorker through setAccessToken. It is read
     * only when the sync request is built, so whatever value was set last before the network
     * returns is the one sent.
     */
    private static String accessToken = "";
    private static final String CHANNEL_ID = "NorbevanInternetWaitingServiceChannel";
    private static final String NOTIFICATION_TITLE = "Data Sync Paused";
    private static final String NOTIFICATION_CONTENT_NO_INTERNET = "Waiting for internet";
    private Timer timer;
    /**
     * InternetWaitingWorker reads this static flag so it does not start the service again.
     * onCreate sets it and onDestroy clears it.
     */
    private static boolean isRunning = false;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logMessage("Service created");
        isRunning = true;

        // Notification channels exist only from API 26. Creating the same channel id again does
        // not make a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Norbevan Internet Waiting Service Channel",
                    NotificationManager.IMPORTANCE_HIGH
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(serviceChannel);
            }
        }

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(NOTIFICATION_TITLE)
                .setContentText(NOTIFICATION_CONTENT_NO_INTERNET)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setColor(getResources().getColor(R.color.notificationColor, getTheme()))
                .setOngoing(true)
                .build();

        // From API 29 the foreground service type is passed explicitly as data sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(1, notification);
        }

        if (timer == null) {
            timer = new Timer();
            timer.schedule(new InternetListener(), INTERNET_CHECK_POLLING_PERIOD, INTERNET_CHECK_POLLING_PERIOD);
        }
    }

    @Override
    public void onDestroy() {
        logMessage("Service destroyed");
        isRunning = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Here "connected" means the system reports an active network. Whether that network
        // reaches the internet is not tested.
        return cm.getActiveNetworkInfo() != null;
    }

    private class InternetListener extends TimerTask {

        @Override
        public void run() {
            // This runs on the Timer thread. The first connected poll cancels this task, so one
            // sync request is queued before the service stops.
            if (isNetworkConnected()) {
                cancel();
                startDataSyncService();
                // The service stops 5000 ms after the sync is queued. The stop is posted to the
                // main looper because this code runs on the Timer thread.
                new Handler(Looper.getMainLooper()).postDelayed(() -> stopInternetWaitingService(), 5000);
            }
        }
    }

    public static boolean isRunning() {
        return isRunning;
    }

    public static void setAccessToken(String accessToken) {
        InternetWaitingService.accessToken = accessToken;
    }

    private void startDataSyncService() {
        Data inputData = new Data.Builder()
                .putString("accessToken", accessToken)
                .build();
        OneTimeWorkRequest dataSyncWorkRequest =
                new OneTimeWorkRequest.Builder(DataSyncWorker.class)
                        .setInputData(inputData)
                        .build();
        // No constraints are set, so WorkManager can run the job right away. DataSyncWorker then
        // starts ForegroundService.
        WorkManager.getInstance(getApplicationContext()).enqueue(dataSyncWorkRequest);
    }

    private void stopInternetWaitingService() {
        // The notification is removed first, then stopSelf ends the service, which leads to
        // onDestroy clearing the flag and the timer.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Writes to logcat and to the file log. Any exception from LoggingService is caught and
     * written only to logcat, so a logging failure does not reach the caller.
     */
    private void logMessage(String message) {
        try {
            Log.d(TAG, "InternetWaitingService: " + message);
            LoggingService logService = LoggingService.getInstance(getApplicationContext());
            logService.log(Log.DEBUG, TAG, message);
        } catch (Exception e) {
            Log.d(TAG, "InternetWaitingService: " + e.getMessage());
        }
    }
}
