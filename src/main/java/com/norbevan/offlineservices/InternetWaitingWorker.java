/*
 * A WorkManager job that passes its "accessToken" input to InternetWaitingService and starts that
 * service in the foreground unless its static flag reports it running. It returns success in both
 * cases.
 */
package com.norbevan.offlineservices;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class InternetWaitingWorker extends Worker {
    public InternetWaitingWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        InternetWaitingService.setAccessToken(getInputData().getString("accessToken"));
        Context context = getApplicationContext();
        if (!InternetWaitingService.isRunning()) {
            Intent serviceIntent = new Intent(context, InternetWaitingService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 a background start needs startForegroundService, and the service
                // must then call startForeground soon after, which its onCreate does.
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
        return Result.success();
    }
}
