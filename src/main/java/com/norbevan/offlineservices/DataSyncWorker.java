/*
 * A WorkManager job that passes its "accessToken" input to ForegroundService and starts that
 * service in foreground mode unless it already reports running. InternetWaitingService enqueues
 * this job once a network is found.
 */
package com.norbevan.offlineservices;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class DataSyncWorker extends Worker {
    public DataSyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

    }

    @NonNull
    @Override
    public Result doWork() {
        // The token is stored before the running check, so it is replaced even when no new start
        // happens. A missing key gives null.
        ForegroundService.setAccessToken(getInputData().getString("accessToken"));
        Context context = getApplicationContext();
        if (!ForegroundService.isRunning()) {
            Intent serviceIntent = new Intent(context, ForegroundService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
        return Result.success();
    }
}
