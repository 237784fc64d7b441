/*
 * Uploads data queued in local SQLite tables to a remote backend in a fixed order: offline
 * submissions first, then stored files in base64 chunks, then location-tracking batches, each
 * stage starting the next when its list is exhausted. Every stage walks its list by index through
 * callbacks that call the same method again with the next or the same index. Failed items are
 * retried 5 seconds later on the shared Timer, with attempt counters kept in the database. When
 * the device is offline the work passes to a WorkManager job and the service stops itself. The
 * access token and running flag are static, so callers can set and read them without an instance.
 */
package com.norbevan.offlineservices;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.arch.core.util.Function;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started-only service: it is driven by onCreate and by the callback and timer chains, not by
 * onStartCommand or binding.
 */
public class ForegroundService extends Service {
    /**
     * Shared by the ongoing progress notification and by any notification posted through
     * showNotification.
     */
    private static final String CHANNEL_ID = "NorbevanDataSyncServiceChannel";
    private static final String NOTIFICATION_TITLE = "Data Sync In Progress";
    /**
     * Differs from the foreground notification's id 2, so the failure notice does not replace the
     * ongoing one.
     */
    private static final int DATA_SYNC_FAILED_NOTIFICATION_ID = 14;
    private static final String TAG = "IONIC_PLUGIN";

    /**
     * Runs every delayed retry and every delayed next-submission task on its single background
     * thread; onDestroy cancels it, and that drops any tasks still queued.
     */
    private Timer timer;
    /**
     * Static so isRunning() works without an instance; it is set to true only after
     * startForeground succeeds and reset in onDestroy.
     */
    private static boolean isRunning = false;
    private NorbevanAccessor norbevanAccessor;
    private Context context;
    /**
     * Static and read at each request, so a token passed to setAccessToken mid-sync applies to
     * later calls. It is also handed to the waiting worker.
     */
    private static String accessToken = "";
    /**
     * Read only in onCreate when the accessor is built, so a change affects only the next service
     * instance.
     */
    public static Boolean productionStage = true;
    /**
     * Limit checked in getPendingTrackingData before coordinates are appended to a batch; a batch
     * can end up larger than this value.
     */
    private Integer MAX_BATCH_SIZE = 500;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind to this service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Notification channels exist only from API 26. On older versions the builder's channel id
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Norbevan Data Sync Service Channel",
                    NotificationManager.IMPORTANCE_HIGH
            );
            // High importance, but sound is muted, so the ongoing sync notice does not make a
            // noise.
            notificationChannel.setSound(null, null);
            NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // Indeterminate progress (max 20, current 0, indeterminate true) and ongoing, so the user
        // cannot swipe it away while the service runs.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(NOTIFICATION_TITLE)
                .setProgress(20, 0, true)
                .setColor(getResources().getColor(R.color.notificationColor, getTheme()))
                .setOngoing(true)
                .build();
        // The context is set before startForeground, so showNotification below and every
        // SqlHandler built later have it.
        context = getApplicationContext();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29 the foreground type must be declared. Data sync is given here and
                // must match the service's manifest entry.
                startForeground(2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(2, notification);
            }
        } catch (ForegroundServiceStartNotAllowedException e) {
            logMessage("ForegroundServiceStartNotAllowedException in onCreate: " + e.getMessage());
            stopSelf();
            Intent launchAppIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
            showNotification(DATA_SYNC_FAILED_NOTIFICATION_ID, launchAppIntent, "Data sync failed", "Please relaunch the app", false);
            return;
        } catch (Exception e) {
            logMessage("Error starting foreground service: " + e.getMessage());
            stopSelf();
            return;
        }

        logMessage("Service created");
        // Set only after the service reached the foreground; both catch branches return before
        // this line.
        isRunning = true;
        norbevanAccessor = new NorbevanAccessor(productionStage, getApplicationContext());
        // onDestroy nulls the timer, so a new one is created here; every retry and next-step task
        // is scheduled on it.
        if (timer == null) {
            timer = new Timer();
        }

        // Offline: the waiting worker takes over and the service stops after 5 s. Online: the
        // chain starts with submissions at index 0, and files and tracking data follow from inside
        // that chain.
        if (!isNetworkConnected()) {
            startInternetWaitingService();
        } else {
            logMessage("Starting submissions uploads");
            ArrayList<SubmissionModel> pendingSubmissions = getPendingSubmissions();
            offlineSubmitSubmissions(pendingSubmissions, 0);
        }
    }

    /**
     * content must be non-null because isEmpty is called on it. An empty string leaves out the
     * body text. Request code 0 with FLAG_UPDATE_CURRENT means every call shares one
     * PendingIntent, and the latest intent replaces the earlier one.
     */
    void showNotification(int notificationId, Intent intent, String title, String content, Boolean ongoing) {
        // Android 12+ requires an explicit mutability flag on PendingIntents; FLAG_IMMUTABLE meets
        // that.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setColor(getResources().getColor(R.color.notificationColor, getTheme()))
                .setCategory(NotificationCompat.CATEGORY_NAVIGATION)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOngoing(ongoing);

        if (!content.isEmpty()) {
            notificationBuilder.setContentText(content);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    @Override
    public void onDestroy() {
        logMessage("Service destroyed");
        // Cleared before the timer is cancelled, so isRunning() reports false as soon as teardown
        // begins.
        isRunning = false;

        if (timer != null) {
            // Cancelling discards queued retry tasks. After destruction no further chain step runs
            // from the timer.
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    /**
     * Runs after the tracking stage. getPendingTrackingData(false) leaves out sessions over the
     * attempt limit, and like every call it also rewrites TRACKING_DATA. With nothing left the
     * service stops at once; otherwise the worker is enqueued and the service stops 5 s later.
     */
    private void restartSyncIfPending() {
        ArrayList<SubmissionModel> pendingSubmissions = getPendingSubmissions();
        ArrayList<FileUploadMetaModel> pendingFiles = getPendingFiles();
        ArrayList<TrackingDataEntryModel> pendingTrackingData = getPendingTrackingData(false);
        if (pendingFiles.size() == 0 && pendingSubmissions.size() == 0 && pendingTrackingData.size() == 0) {
            stopForegroundService();
        } else {
            startInternetWaitingService();
        }
    }

    /**
     * Sends one submission per step. On success the row is deleted and the next index runs 5 s
     * later on the timer. On failure the same index goes to SubmissionUploadFailedTask. Example:
     * with 3 submissions, index 3 fails the bound check and the file stage begins.
     */
    void offlineSubmitSubmissions(ArrayList<SubmissionModel> pendingSubmissions, int startingIndex) {
        if (startingIndex < pendingSubmissions.size()) {
            SubmissionModel submission = pendingSubmissions.get(startingIndex);
            norbevanAccessor.saveSubmission(submission.payload, accessToken, submission.metadata, new Function<String, String>() {
                @Override
                public String apply(String submitSubmissionRes) {
                    // Deleting before scheduling the next step stops a later run from sending this
                    // payload again.
                    deleteSubmissionFromDb(submission._id);
                    timer.schedule(new UploadSubmissionTask(pendingSubmissions, startingIndex + 1), 5000);
                    return null;
                }
            }, new Function<String, String>() {
                @Override
                public String apply(String submitSubmissionError) {
                    logMessage("Error while uploading submission " + submitSubmissionError);
                    timer.schedule(new SubmissionUploadFailedTask(submission, pendingSubmissions, startingIndex), 5000);
                    return null;
                }
            });
        } else {
            logMessage("Finished uploading submissions");
            // The file list is read from the database now, after all submissions have been
            // handled, not when the service started.
            ArrayList<FileUploadMetaModel> pendingFiles = getPendingFiles();
            logMessage("Starting file uploads");
            uploadFiles(pendingFiles, 0);
        }
    }

    /**
     * Loads the whole file into memory, base64-encodes it, splits the text into chunks and uploads
     * them in order. Without an uploadId the server is asked for one first. With one, upload
     * resumes at uploadSequence. Example: 10 chunks and uploadSequence 4 upload parts 4 to 9 only.
     */
    void uploadFiles(ArrayList<FileUploadMetaModel> files, int startingIndex) {
        try {
            if (startingIndex < files.size()) {
                FileUploadMetaModel file = files.get(startingIndex);

                String encodedFile;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Files are looked up by name in the app's private files directory. A missing
                    // file raises IOException and takes the retry path at the bottom.
                    java.nio.file.Path path = Paths.get(this.getFilesDir() + "/" + file.fileName);
                    byte[] binaryFile = Files.readAllBytes(path);
                    encodedFile = Base64.encodeToString(binaryFile, Base64.DEFAULT);
                } else {
                    File binaryFile = new File(ForegroundService.this.getFilesDir() + "/" + file.fileName);
                    // The buffer is sized from the file length cast to int, and readFully fills it
                    // completely or throws.
                    byte[] fileContent = new byte[(int) binaryFile.length()];
                    DataInputStream dataInputStream = new DataInputStream(new FileInputStream(binaryFile));
                    dataInputStream.readFully(fileContent);
                    dataInputStream.close();
                    encodedFile = Base64.encodeToString(fileContent, Base64.DEFAULT);
                }

                // The size counts base64 characters, not raw bytes. Videos use their own chunk
                // constant.
                int chunkSize = file.fileType.equals("video/mp4") ? Constants.VIDEO_CHUNK_SIZE : Constants.CHUNK_SIZE;
                // Example: an encoded length of 10 with chunk size 4 gives 3 chunks of 4, 4 and 2
                // characters. An empty file gives none, so uploadChunks goes straight to clean-up.
                ArrayList<String> chunks = splitStringEvery(encodedFile, chunkSize);
                logMessage("startUpload: " + file.fileName + " numberOfChunks: " + chunks.size() + "uploadId " + file.uploadId + " startingChunkIndex " + file.uploadSequence);

                if (file.uploadId == null) {
                    // The length sent is the base64 text length, matching how the chunks are cut.
                    norbevanAccessor.startFileUpload(file.fileName, encodedFile.length(), chunkSize, file.fileType, accessToken, file.workplaceId, file.dataCenterRegion, new Function<String, String>() {
                        @Override
                        public String apply(String res) {
                            try {
                                JSONObject response = new JSONObject(res);
                                String uploadId = response.getString("uploadId");
                                file.uploadId = uploadId;
                                // A fresh uploadId resets the attempt count so retries of this new
                                // upload start from zero.
                                file.uploadAttempts = 0;

                                // The uploadId is stored before any chunk is sent, so a restarted
                                // service resumes with the same upload instead of asking for a new
                                // one.
                                boolean updated = updateUploadMetaData(file.fileName, file.uploadId, file.uploadAttempts, file.uploadSequence, null, null, false);
                                // Thrown into the catch below, which schedules the same retry as
                                // other failures.
                                if (!updated) throw new Exception("filename not found in db " + file.fileName);
                                logMessage("Upload Id generated by server : " + uploadId);

                                uploadChunks(chunks, file.uploadId, file.uploadSequence, file.fileName, file.workplaceId, file.dataCenterRegion, new Function<Boolean, Boolean>() {
                                    @Override
                                    public Boolean apply(Boolean uploadChunksResponse) {
                                        // uploadChunks reports success with true; false would send
                                        // this file to the retry task like a chunk error.
                                        if (uploadChunksResponse) {
                                            uploadFiles(files, startingIndex + 1);
                                        } else {
                                            logMessage("Error occured when updating file ref db " + file.fileName);
                                            timer.schedule(new FileUploadFailedTask(file, files, startingIndex), 5000);
                                        }
                                        return null;
                                    }
                                }, new Function<String, String>() {
                                    @Override
                                    public String apply(String error) {
                                        logMessage("Error occured uploading chunk " + file.fileName);
                                        timer.schedule(new FileUploadFailedTask(file, files, startingIndex), 5000);
                                        return null;
                                    }
                                });

                            } catch (Exception e) {
                                // JSON parse errors, such as a response without uploadId, also end
                                // here and retry the same index.
                                e.printStackTrace();
                                timer.schedule(new FileUploadFailedTask(file, files, startingIndex), 5000);
                            }
                            return null;
                        }
                    }, new Function<String, String>() {
                        @Override
                        public String apply(String error) {
                            logMessage("Failed to get uploadId" + error);
                            timer.schedule(new FileUploadFailedTask(file, files, startingIndex), 5000);
                            return null;
                        }
                    });

                } else {
                    // Resume path: the stored uploadId and sequence are reused, and already-sent
                    // chunks are skipped.
                    uploadChunks(chunks, file.uploadId, file.uploadSequence, file.fileName, file.workplaceId, file.dataCenterRegion, new Function<Boolean, Boolean>() {
                        @Override
                        public Boolean apply(Boolean uploadChunksResponse) {
                            // The boolean is ignored here; reaching this callback means every
                            // remaining chunk went through.
                            uploadFiles(files, startingIndex + 1);
                            return null;
                        }
                    }, new Function<String, String>() {
                        @Override
                        public String apply(String error) {
                            timer.schedule(new FileUploadFailedTask(file, files, startingIndex), 5000);
                            return null;
                        }
                    });
                }
            } else {
                logMessage("Finished uploading files");
                // Passing true skips the exclusion of sessions over the attempt limit, so this
                // list includes every tracking row after merging.
                ArrayList<TrackingDataEntryModel> pendingTrackingData = getPendingTrackingData(true);
                logMessage("Starting tracking data uploads");
                startLocationDataSync(pendingTrackingData, 0);
            }
        } catch (IOException e) {
            FileUploadMetaModel file = files.get(startingIndex);
            timer.schedule(new FileUploadFailedTask(file, files, startingIndex), 5000);
            e.printStackTrace();
        }
    }

    /**
     * Sends one merged tracking batch per step. Unlike submissions, the next index runs at once
     * with no 5 s delay. A failure goes to TrackingDataUploadFailedTask for the same index.
     */
    void startLocationDataSync(ArrayList<TrackingDataEntryModel> pendingTrackingData, int startingIndex) {
        if (startingIndex < pendingTrackingData.size()) {
            TrackingDataEntryModel trackingData = pendingTrackingData.get(startingIndex);
            logMessage("Sending data to api " + trackingData.trackingId + " " + trackingData.status + " " + trackingData.coordinates);
            norbevanAccessor.updateTrackingData(trackingData, accessToken, new Function<String, String>() {
                @Override
                public String apply(String result) {
                    deleteTrackingDataFromDb(trackingData._id);
                    // A success clears the session's failure counter, so attempts for that
                    // trackingId start again from zero.
                    deleteFailedTrackingSessionFromDb(trackingData.trackingId);
                    startLocationDataSync(pendingTrackingData, startingIndex + 1);
                    return null;
                }
            }, new Function<String, String>() {
                @Override
                public String apply(String error) {
                    logMessage("Error while uploading tracking data" + error);
                    timer.schedule(new TrackingDataUploadFailedTask(trackingData.trackingId, pendingTrackingData, startingIndex), 5000);
                    return null;
                }
            });
        } else {
            logMessage("Finished uploading tracking data ");
            restartSyncIfPending();
        }
    }

    /**
     * Deletes one row by its autoincrement id. Failures are logged and swallowed, so callers
     * continue either way.
     */
    private void deleteTrackingDataFromDb(int _id) {
        try {
            SqlHandler sqlHandler = new SqlHandler(context);
            SQLiteDatabase db = sqlHandler.getWritableDatabase();
            String cond = "_id = ?";
            String[] params = {_id + ""};
            long deleted = db.delete("TRACKING_DATA", cond, params);
            sqlHandler.close();
            db.close();
            logMessage("Deleted tracking data: " + deleted);
        } catch (Exception e) {
            logMessage("Error while deleting tracking data " + e.getMessage());
        }
    }

    /**
     * Runs on the timer thread after a file failure. Example with a limit of 3: a stored count of
     * 3 becomes 4, which is above 3, so the file is skipped; a count of 1 becomes 2 and the same
     * index retries. A result of -1 (no row or error) also retries.
     */
    String fileUploadFailed(String fileName, ArrayList<FileUploadMetaModel> files, int startingIndex) {
        int uploadAttempts = incrementUploadAttempts(fileName);
        if (isNetworkConnected()) {
            if (uploadAttempts > Constants.MAXIMUM_UPLOAD_ATTEMPTS) {
                // The skipped row stays with a count above the limit, so getPendingFiles leaves it
                // out of later runs.
                uploadFiles(files, startingIndex + 1);
            } else {
                logMessage("Reattempting upload filename " + fileName + ", uploadAttempts: " + uploadAttempts);
                uploadFiles(files, startingIndex);
            }
        } else {
            // Offline: the chain ends here and resumes only when the worker restarts the service.
            startInternetWaitingService();
        }
        return null;
    }

    /**
     * Passes the current token to a one-time worker, then stops this service after 5 s. Posting to
     * the main looper works from the timer thread too.
     */
    private void startInternetWaitingService() {
        Data inputData = new Data.Builder()
                .putString("accessToken", accessToken)
                .build();
        OneTimeWorkRequest workRequest =
                new OneTimeWorkRequest.Builder(InternetWaitingWorker.class)
                        .setInputData(inputData)
                        .build();

        WorkManager.getInstance(getApplicationContext()).enqueue(workRequest);

        // Post a delayed task to stop the foreground service after 5000 ms
        new Handler(Looper.getMainLooper()).postDelayed(() -> stopForegroundService(), 5000);
    }

    /**
     * Uploads chunks one by one from startingChunkIndex, recursing on each success. After the last
     * chunk it deletes the metadata row and the stored file, then reports true. Any chunk error
     * calls error and stops the recursion.
     */
    void uploadChunks(ArrayList<String> chunks, String uploadId, int startingChunkIndex, String fileName, String workplaceId, String dataCenterRegion, Function<Boolean, Boolean> callback, Function<String, String> error) {
        if (startingChunkIndex < chunks.size()) {
            String chunk = chunks.get(startingChunkIndex);

            uploadChunk(chunk, uploadId, startingChunkIndex, fileName, workplaceId, dataCenterRegion, new Function<String, String>() {
                @Override
                public String apply(String res) {
                    logMessage("apply: chunk upload complete");
                    uploadChunks(chunks, uploadId, startingChunkIndex + 1, fileName, workplaceId, dataCenterRegion, callback, error);
                    return null;
                }
            }, new Function<String, String>() {
                @Override
                public String apply(String val) {
                    error.apply(val);
                    return null;
                }
            });
        } else {
            // Metadata is removed before the file, so the file is never offered for upload again
            // even if its deletion then fails.
            boolean isDeleted = deleteUploadMetaDataEntry(fileName);
            if (!isDeleted)
                logMessage("uploadChunks: Failed to delete file reference from db. Unable to find reference " + fileName);
            else logMessage("uploadChunks: Deleted file ref from db " + fileName);

            // Deleting the file from internal storage
            boolean deleted = false;
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    File fileObj = new File(getFilesDir() + "/" + fileName);
                    if (fileObj.exists()) {
                        deleted = fileObj.delete();
                    }
                } else {
                    deleted = Files.deleteIfExists(Paths.get(getFilesDir() + "/" + fileName));
                }
            } catch (IOException e) {
                logMessage("uploadChunks:  IOException deleting file from internal storage " + fileName);
                e.printStackTrace();
            }

            if (deleted) logMessage("uploadChunks: Deleted file from internal storage" + fileName);
            else
                logMessage("uploadChunks: Failed to delete file from internal storage. File not found " + fileName);
            // Called even when either deletion failed; those failures are only logged.
            callback.apply(true);
        }
    }

    /**
     * partNumber is the chunk's index in the list. On success, UPLOAD_SEQUENCE becomes partNumber
     * + 1 and attempts reset to 0, so chunk 4 succeeding stores sequence 5 and a resume starts at
     * chunk 5.
     */
    void uploadChunk(String chunk, String uploadId, int partNumber, String fileName, String workplaceId, String dataCenterRegion, Function<String, String> callback, Function<String, String> error) {
        logMessage("uploadChunk: uploading chunk " + partNumber + " of uploadId: " + uploadId);

        norbevanAccessor.uploadChunk(chunk, uploadId, partNumber, accessToken, workplaceId, dataCenterRegion, new Function<String, String>() {
            @Override
            public String apply(String res) {
                logMessage("response for chunk upload: " + res);
                logMessage("apply: updating partNumber " + fileName + " " + partNumber);
                // The literal 0 resets the file's attempt count after every successful chunk.
                boolean updated = updateUploadMetaData(fileName, null, 0, partNumber + 1, null, null, false);
                if (updated) {
                    callback.apply(res);
                } else {
                    logMessage("apply: Failed to update metadata");
                    // If the progress cannot be saved, the chunk is treated as failed, keeping the
                    // stored sequence in step with what the chain continues from.
                    error.apply(res);
                }
                return null;
            }
        }, new Function<String, String>() {
            @Override
            public String apply(String err) {
                Log.e(TAG, "apply: Failed to upload chunk uploadID: " + uploadId + " partNumber: " + partNumber);
                error.apply(err);
                return null;
            }
        });
    }

    private void stopForegroundService() {
        // true removes the ongoing notification as the service leaves the foreground.
        stopForeground(true);
        this.stopSelf();
    }

    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Any active network counts as connected, even one without working internet access.
        return connectivityManager.getActiveNetworkInfo() != null;
    }

    /*
        <----------------------------------------------------->
                    Functions to handle DB transactions
        <----------------------------------------------------->
    */

    private ArrayList<FileUploadMetaModel> getPendingFiles() {
        // Returns files whose attempt count is below the limit. There is no ordering clause, so
        // the upload order is whatever the query returns.
        SqlHandler sqlHandler = new SqlHandler(context);
        SQLiteDatabase database = sqlHandler.getReadableDatabase();

        String cond = "UPLOAD_ATTEMPTS < ?";
        String[] params = {Integer.toString(Constants.MAXIMUM_UPLOAD_ATTEMPTS)};
        Cursor cursor = database.query("FILE_UPLOAD_META", null, cond, params, null, null, null);

        ArrayList<FileUploadMetaModel> files = new ArrayList<>();
        while (cursor.moveToNext()) {
            FileUploadMetaModel fileMeta = new FileUploadMetaModel();
            fileMeta.fileName = cursor.getString(cursor.getColumnIndexOrThrow("FILE_NAME"));
            fileMeta.uploadAttempts = cursor.getInt(cursor.getColumnIndexOrThrow("UPLOAD_ATTEMPTS"));
            fileMeta.uploadId = cursor.getString(cursor.getColumnIndexOrThrow("UPLOAD_ID"));
            fileMeta.uploadSequence = cursor.getInt(cursor.getColumnIndexOrThrow("UPLOAD_SEQUENCE"));
            fileMeta.userId = cursor.getString(cursor.getColumnIndexOrThrow("USER_ID"));
            fileMeta.fileType = cursor.getString(cursor.getColumnIndexOrThrow("FILE_TYPE"));
            fileMeta.workplaceId = cursor.getString(cursor.getColumnIndexOrThrow("WORKPLACE_ID"));
            fileMeta.dataCenterRegion = cursor.getString(cursor.getColumnIndexOrThrow("DATA_CENTER_REGION"));
            files.add(fileMeta);
        }

        cursor.close();
        database.close();
        sqlHandler.close();

        return files;
    }

    /**
     * Returns submissions with fewer attempts than the limit, so rows that have reached the limit
     * stay in the table but are no longer sent.
     */
    private ArrayList<SubmissionModel> getPendingSubmissions() {
        SqlHandler sqlHandler = new SqlHandler(context);
        SQLiteDatabase database = sqlHandler.getReadableDatabase();

        String cond = "NUMBER_OF_ATTEMPTS < ?";
        String[] params = {Integer.toString(Constants.MAXIMUM_SUBMISSION_ATTEMPTS)};
        Cursor cursor = database.query("OFFLINE_SUBMISSIONS", null, cond, params, null, null, null);

        ArrayList<SubmissionModel> submissions = new ArrayList<>();
        while (cursor.moveToNext()) {
            SubmissionModel submission = new SubmissionModel();
            submission.payload = cursor.getString(cursor.getColumnIndexOrThrow("PAYLOAD"));
            submission._id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            try {
                submission.uploadAttempts = cursor.getInt(cursor.getColumnIndexOrThrow("NUMBER_OF_ATTEMPTS"));
                submission.metadata = cursor.getString(cursor.getColumnIndexOrThrow("META_DATA"));
            } catch (IllegalArgumentException e) {
                // The table may lack these columns
                submission.uploadAttempts = 0;
                submission.metadata = "";
            }

            submissions.add(submission);
        }

        cursor.close();
        database.close();
        sqlHandler.close();

        return submissions;
    }

    /**
     * Cuts s into consecutive pieces of interval characters; only the last piece can be shorter.
     * ceil(length / interval) sets the count, and Math.min keeps the last end index inside the
     * string.
     */
    public ArrayList<String> splitStringEvery(String s, int interval) {
        ArrayList<String> pieces = new ArrayList<>();
        int arrayLength = (int) Math.ceil(s.length() / (double) interval);
        int startIndex, endIndex;
        for (int i = 0; i < arrayLength; i++) {
            startIndex = i * interval;
            endIndex = startIndex + interval;
            pieces.add(s.substring(startIndex, Math.min(s.length(), endIndex)));
        }
        return pieces;
    }

    /**
     * Writes the in-memory attempt count of one submission back to its row, matched by _id.
     */
    private boolean updateSubmissionCount(SubmissionModel submission) {
        try {
            SqlHandler sqlHandler = new SqlHandler(context);
            SQLiteDatabase db = sqlHandler.getReadableDatabase();

            ContentValues values = new ContentValues();
            values.put("NUMBER_OF_ATTEMPTS", submission.uploadAttempts);

            String cond = "_id = ?";
            String[] params = {Integer.toString(submission._id, 10)};
            long updated = db.update("OFFLINE_SUBMISSIONS", values, cond, params);

            sqlHandler.close();
            db.close();

            return updated != -1;
        } catch (Exception e) {
            logMessage("Error while updating submission " + e.getMessage());
            return false;
        }
    }

    /**
     * A null argument leaves its column unchanged unless setAll is true, in which case nulls are
     * written as well. Example: (name, null, 0, 5, null, null, false) updates only UPLOAD_ATTEMPTS
     * and UPLOAD_SEQUENCE. Errors are logged and reported as false.
     */
    private boolean updateUploadMetaData(String fileName, String uploadId, Integer uploadAttempts, Integer uploadSequence, String userId, String fileType, boolean setAll) {
        try {
            SqlHandler sqlHandler = new SqlHandler(context);
            SQLiteDatabase db = sqlHandler.getWritableDatabase();

            ContentValues values = new ContentValues();
            if (uploadAttempts != null || setAll) {
                values.put("UPLOAD_ATTEMPTS", uploadAttempts);
            }
            if (uploadSequence != null || setAll) {
                values.put("UPLOAD_SEQUENCE", uploadSequence);
            }
            if (userId != null || setAll) {
                values.put("USER_ID", userId);
            }
            if (fileType != null || setAll) {
                values.put("FILE_TYPE", fileType);
            }
            if (uploadId != null || setAll) {
                values.put("UPLOAD_ID", uploadId);
            }

            String cond = "FILE_NAME = ?";
            String[] params = {fileName};
            long updated = db.update("FILE_UPLOAD_META", values, cond, params);

            sqlHandler.close();
            db.close();

            return updated != -1;
        } catch (Exception e) {
            logMessage("Error while updating file upload metadata " + e.getMessage());
            return false;
        }
    }

    /**
     * Keeps a per-session failure counter: an existing row gets count + 1, and a new one is
     * inserted with 1. It returns the new count, or -1 when the write or query fails.
     */
    private int incrementTrackingUploadAttempts(String trackingId) {
        try {
            SqlHandler sqlHandler = new SqlHandler(context);
            SQLiteDatabase db = sqlHandler.getReadableDatabase();
            String cond = "TRACKING_ID = ?";
            String[] params = {trackingId};
            Cursor cursor = db.query("FAILED_TRACKING_SESSIONS", null, cond, params, null, null, null);
            long inserted;
            int uploadAttempts;
            ContentValues values = new ContentValues();
            if (cursor.moveToNext()) {
                uploadAttempts = cursor.getInt(cursor.getColumnIndexOrThrow("UPLOAD_ATTEMPTS")) + 1;
                values.put("UPLOAD_ATTEMPTS", uploadAttempts);
                inserted = db.update("FAILED_TRACKING_SESSIONS", values, cond, params);
            } else {
                uploadAttempts = 1;
                values.put("TRACKING_ID", trackingId);
                values.put("UPLOAD_ATTEMPTS", uploadAttempts);
                inserted = db.insert("FAILED_TRACKING_SESSIONS", null, values);
            }
            int uploadAttemptsToReturn = -1;
            if (inserted != -1) {
                uploadAttemptsToReturn = uploadAttempts;
            }
            cursor.close();
            db.close();
            sqlHandler.close();


            return uploadAttemptsToReturn;

        } catch (Exception e) {
            logMessage("Error while incrementing upload attempts " + e.getMessage());
            return -1;
        }
    }

    /**
     * Reads the current count, closes that handle, and writes count + 1 through
     * updateUploadMetaData on a new one. It returns the new count, or -1 when the file has no row
     * or any step fails.
     */
    private int incrementUploadAttempts(String fileName) {
        try {
            SqlHandler sqlHandler = new SqlHandler(context);
            SQLiteDatabase db = sqlHandler.getReadableDatabase();
            String cond = "FILE_NAME = ?";
            String[] params = {fileName};
            Cursor cursor = db.query("FILE_UPLOAD_META", null, cond, params, null, null, null);
            if (cursor.moveToNext()) {
                int uploadAttempts = cursor.getInt(cursor.getColumnIndexOrThrow("UPLOAD_ATTEMPTS"));
                cursor.close();

                sqlHandler.close();
                db.close();

                uploadAttempts++;

                boolean updated = updateUploadMetaData(fileName, null, uploadAttempts, null, null, null, false);
                if (updated) {
                    return uploadAttempts;
                } else {
                    return -1;
                }
            }

            sqlHandler.close();
            db.close();
            cursor.close();
        } catch (Exception e) {
            logMessage("Error while incrementing upload attemtps " + e.getMessage());
            return -1;
        }
        return -1;
    }

    /**
     * Removes the file's metadata row; an exception returns false.
     */
    private boolean deleteUploadMetaDataEntry(String fileName) {
        try {
            logMessage("Deleting metadata for " + fileName);

            SqlHandler sqlHandler = new SqlHandler(context);
            SQLiteDatabase db = sqlHandler.getWritableDatabase();
            String cond = "FILE_NAME = ?";
            String[] params = {fileName};
            long deleted = db.delete("FILE_UPLOAD_META", cond, params);

            sqlHandler.close();
            db.close();

            return deleted != -1;
        } catch (Exception e) {
            logMessage("Error while delting upload metadata entry for filename " + fileName + " " + e.getMessage());
            return false;
        }
    }

    /**
     * Removes an uploaded submission by _id; an exception returns false.
     */
    private boolean deleteSubmissionFromDb(int _id) {
        try {
            logMessage("Deleting submission local_id " + _id);

            SqlHandler sqlHandler = new SqlHandler(context);
            SQLiteDatabase db = sqlHandler.getWritableDatabase();
            String cond = "_id = ?";
            String[] params = {_id + ""};
            long deleted = db.delete("OFFLINE_SUBMISSIONS", cond, params);

            sqlHandler.close();
            db.close();

            return deleted != -1;
        } catch (Exception e) {
            logMessage("Error while deleting submission from db with id " + _id + " " + e.getMessage());
            return false;
        }
    }

    /**
     * Rewrites TRACKING_DATA: every row read is deleted, rows with the same trackingId and status
     * are merged into batches, the batches are sorted and inserted again, and the table is read
     * back. The rows returned therefore carry new _ids. onlyFailedData is passed to both reads.
     */
    private ArrayList<TrackingDataEntryModel> getPendingTrackingData(boolean onlyFailedData) {
        SqlHandler sqlHandler = new SqlHandler(context);
        SQLiteDatabase database = sqlHandler.getReadableDatabase();
        ArrayList<TrackingDataEntryModel> trackingData = readTrackingData(database, onlyFailedData);

        ArrayList<TrackingDataEntryModel> trackingDataToSync = new ArrayList<TrackingDataEntryModel>();
        // mapWithLatestBatchId maps "trackingId_status" to the current batch number n;
        // mapWithBatchId maps "trackingId_status_n" to that batch's merged entry.
        Map<String, TrackingDataEntryModel> mapWithBatchId = new HashMap<>();
        Map<String, Integer> mapWithLatestBatchId = new HashMap<>();

        for (TrackingDataEntryModel trackObj : trackingData) {
            deleteTrackingDataFromDb(trackObj._id);

            if (!mapWithLatestBatchId.containsKey(trackObj.trackingId + "_" + trackObj.status)) {
                mapWithLatestBatchId.put(trackObj.trackingId + "_" + trackObj.status, 0);
                mapWithBatchId.put(trackObj.trackingId + "_" + trackObj.status + "_0", trackObj);
            } else if (mapWithBatchId.containsKey(trackObj.trackingId + "_" + trackObj.status + "_" + mapWithLatestBatchId.get(trackObj.trackingId + "_" + trackObj.status))) {
                try {
                    TrackingDataEntryModel batch =
                            mapWithBatchId.get(trackObj.trackingId + "_" + trackObj.status + "_" + mapWithLatestBatchId.get(trackObj.trackingId + "_" + trackObj.status));
                    batch.status = trackObj.status;

                    JSONArray coordinatesArr = new JSONArray(batch.coordinates);
                    // Appending is allowed while the batch holds at most MAX_BATCH_SIZE points.
                    // Example: a batch of 500 takes 20 more and becomes 520; the next entry sees
                    // 520 > 500 and opens batch 1 with its own coordinates.
                    if (coordinatesArr.length() <= MAX_BATCH_SIZE) {
                        JSONArray loopCoordinate = new JSONArray(trackObj.coordinates);
                        for (int i = 0; i < loopCoordinate.length(); i++) {
                            coordinatesArr.put(loopCoordinate.get(i));
                        }
                        batch.coordinates = coordinatesArr.toString();
                        mapWithBatchId.put(trackObj.trackingId + "_" + trackObj.status + "_" + mapWithLatestBatchId.get(trackObj.trackingId + "_" + trackObj.status), batch);
                    } else {
                        mapWithLatestBatchId.put(trackObj.trackingId + "_" + trackObj.status, mapWithLatestBatchId.get(trackObj.trackingId + "_" + trackObj.status) + 1);
                        mapWithBatchId.put(trackObj.trackingId + "_" + trackObj.status + "_" + mapWithLatestBatchId.get(trackObj.trackingId + "_" + trackObj.status), trackObj);
                    }
                } catch (JSONException e) {
                    logMessage(e.toString());
                    e.printStackTrace();
                }

            } else {
                // Reached only when the latest batch number has no entry; grouping then restarts
                // at batch 0 with this row.
                mapWithLatestBatchId.put(trackObj.trackingId + "_" + trackObj.status, 0);
                mapWithBatchId.put(trackObj.trackingId + "_" + trackObj.status + "_0", trackObj);
            }
        }

        // HashMap iteration order is arbitrary, so the sort below sets the real order.
        for (Map.Entry<String, TrackingDataEntryModel> entry : mapWithBatchId.entrySet()) {
            trackingDataToSync.add(entry.getValue());
        }

        // Orders by trackingId, then status rank (STARTED 0, TRACKING 1, STOP_REQUESTED 2, others
        // 3). Two TRACKING batches of one session are compared by the third comma field of their
        // first coordinate. Any parse error falls back to comparing trackingId only.
        Collections.sort(trackingDataToSync, new Comparator<TrackingDataEntryModel>() {
            private static final String KEY_NAME = "createdAt";

            @Override
            public int compare(TrackingDataEntryModel a, TrackingDataEntryModel b) {
                try {
                    String valA = a.trackingId + "_";
                    String valB = b.trackingId + "_";
                    valA += (a.status.equals("STARTED")) ? "0" :
                            (a.status.equals("TRACKING") ? "1" :
                                    (a.status.equals("STOP_REQUESTED") ? "2" : "3"));

                    valB += (b.status.equals("STARTED")) ? "0" :
                            (b.status.equals("TRACKING") ? "1" :
                                    (b.status.equals("STOP_REQUESTED") ? "2" : "3"));
                    try {
                        if ((valA.equals(valB)) && a.status.equals("TRACKING")) {
                            JSONArray coordinatesA = new JSONArray(a.coordinates);
                            String createdAt1 = coordinatesA.getString(0).split(",", -1)[2];
                            JSONArray coordinatesB = new JSONArray(b.coordinates);
                            String createdAt2 = coordinatesB.getString(0).split(",", -1)[2];
                            return createdAt1.compareTo(createdAt2);
                        } else {
                            return valA.compareTo(valB);
                        }
                    } catch (Exception e) {
                        logMessage("Error in comparator" + e.getMessage());
                    }
                } catch (Exception e) {
                    logMessage("Error big" + e.getMessage());
                }
                return a.trackingId.compareTo(b.trackingId);
            }
        });

        // Inserting in sorted order gives the batches ascending new row ids in that order.
        for (TrackingDataEntryModel trackingDataEntryModel : trackingDataToSync) {
            insertTrackingData(trackingDataEntryModel, database);
        }
        trackingData = readTrackingData(database, onlyFailedData);

        logMessage("THIS IS COMBINED SORTED DATA :" + trackingData.toString());

        database.close();
        sqlHandler.close();

        return trackingData;
    }

    /**
     * Clears the failure counter of a session; any error is silently ignored.
     */
    private void deleteFailedTrackingSessionFromDb(String trackingId) {
        try {
            SqlHandler sqlHandler = new SqlHandler(context);
            SQLiteDatabase db = sqlHandler.getWritableDatabase();
            String cond = "TRACKING_ID = ?";
            String[] params = {trackingId};
            db.delete("FAILED_TRACKING_SESSIONS", cond, params);

            sqlHandler.close();
            db.close();
        } catch (Exception e) {
        }
    }

    private void insertTrackingData(TrackingDataEntryModel obj, SQLiteDatabase db) {
        try {
            ContentValues values = new ContentValues();
            // Putting null for _id lets SQLite assign a fresh row id on insert.
            values.put("_id", (String) null);
            values.put("TRACKING_ID", obj.trackingId);
            values.put("APP_ID", obj.appId);
            values.put("FIELD_ID", obj.fieldId);
            values.put("SUBMISSION_REFERENCE_ID", obj.submissionReferenceId);
            values.put("COORDINATES", obj.coordinates);
            values.put("STATUS", obj.status);
            values.put("WORKPLACE_ID", obj.workplaceId);
            values.put("DATA_CENTER_REGION", obj.dataCenterRegion);

            long created = db.insert("TRACKING_DATA", null, values);

            logMessage("Successfully inserted in tracking data: " + created);
        } catch (Exception e) {
            logMessage("Error while inserting in tracking data " + e.getMessage());
        }
    }

    /**
     * Reads tracking rows. When onlyFailedData is false, sessions returned by
     * getUploadFailedTrackingIds are excluded. Example: two such ids give "TRACKING_ID != ? AND
     * TRACKING_ID != ?" with both ids as parameters. A null condition selects every row.
     */
    private ArrayList<TrackingDataEntryModel> readTrackingData(SQLiteDatabase db, boolean onlyFailedData) {
        ArrayList<TrackingDataEntryModel> trackingData = new ArrayList<TrackingDataEntryModel>();
        Cursor cursor;

        String cond = null;
        String[] params = null;

        try {
            if (!onlyFailedData) {
                ArrayList<String> failedTrackingIds = getUploadFailedTrackingIds(db);
                if (failedTrackingIds.size() > 0) {
                    cond = "";
                    params = new String[failedTrackingIds.size()];

                    for (int i = 0; i < failedTrackingIds.size(); i++) {
                        String id = failedTrackingIds.get(i);

                        if (!cond.isEmpty()) {
                            cond += " AND ";
                        }
                        cond += "TRACKING_ID != ?";
                        params[i] = id;
                    }
                }
            }
        } catch (Exception e) {
            logMessage("Error while reading failed tracking sessions " + e.getMessage());
        }
        cursor = db.query("TRACKING_DATA", null, cond, params, null, null, null);


        while (cursor.moveToNext()) {
            TrackingDataEntryModel trackObj = new TrackingDataEntryModel();
            trackObj._id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            trackObj.trackingId = cursor.getString(cursor.getColumnIndexOrThrow("TRACKING_ID"));
            trackObj.appId = cursor.getString(cursor.getColumnIndexOrThrow("APP_ID"));
            trackObj.fieldId = cursor.getString(cursor.getColumnIndexOrThrow("FIELD_ID"));
            trackObj.submissionReferenceId = cursor.getString(cursor.getColumnIndexOrThrow("SUBMISSION_REFERENCE_ID"));
            trackObj.status = cursor.getString(cursor.getColumnIndexOrThrow("STATUS"));
            trackObj.coordinates = cursor.getString(cursor.getColumnIndexOrThrow("COORDINATES"));
            trackObj.workplaceId = cursor.getString(cursor.getColumnIndexOrThrow("WORKPLACE_ID"));
            trackObj.dataCenterRegion = cursor.getString(cursor.getColumnIndexOrThrow("DATA_CENTER_REGION"));
            trackingData.add(trackObj);
        }

        cursor.close();
        return trackingData;
    }

    /**
     * Returns sessions whose counter is strictly above the tracking limit; a session exactly at
     * the limit is not listed.
     */
    private ArrayList<String> getUploadFailedTrackingIds(SQLiteDatabase db) {

        ArrayList<String> trackingIds = new ArrayList<>();

        Cursor cursor = db.query(
                "FAILED_TRACKING_SESSIONS",
                null,
                "UPLOAD_ATTEMPTS > ?",
                new String[]{Integer.toString(Constants.MAXIMUM_TRACKING_UPLOAD_ATTEMPTS)},
                null,
                null,
                null
        );

        while (cursor.moveToNext()) {
            String trackingId = cursor.getString(cursor.getColumnIndexOrThrow("TRACKING_ID"));
            trackingIds.add(trackingId);
        }

        cursor.close();
        return trackingIds;
    }

    /**
     * Static, so the plugin can set it before the service starts or while it runs.
     */
    public static void setAccessToken(String accessToken) {
        ForegroundService.accessToken = accessToken;
    }

    public static boolean isRunning() {
        return isRunning;
    }

    /**
     * Writes to logcat and to LoggingService. Any error there is caught, so logging never breaks
     * the upload chain.
     */
    private void logMessage(String message) {
        try {
            Log.d(TAG, "ForegroundService: " + message);
            LoggingService loggingService = LoggingService.getInstance(this.getApplicationContext());
            loggingService.log(Log.DEBUG, TAG, message);
        } catch (Exception e) {
            Log.d(TAG, "Error in logging for ForegroundService: " + e.getMessage());
        }
    }

    /*
        <------------------------------------------->
                          Tasks
        <------------------------------------------->
    */

    private class FileUploadFailedTask extends TimerTask {
        /**
         * Holds the failed file and its position so the retry can resume the same list at the same
         * index.
         */
        FileUploadMetaModel file;
        ArrayList<FileUploadMetaModel> files;
        int startingIndex;

        FileUploadFailedTask(FileUploadMetaModel file, ArrayList<FileUploadMetaModel> files, int startingIndex) {
            this.file = file;
            this.files = files;
            this.startingIndex = startingIndex;
        }

        @Override
        public void run() {
            fileUploadFailed(file.fileName, files, startingIndex);
        }
    }

    private class TrackingDataUploadFailedTask extends TimerTask {
        String trackingId;
        ArrayList<TrackingDataEntryModel> pendingTrackingData;
        int startingIndex;

        TrackingDataUploadFailedTask(String trackingId, ArrayList<TrackingDataEntryModel> pendingTrackingData, int startingIndex) {
            this.trackingId = trackingId;
            this.pendingTrackingData = pendingTrackingData;
            this.startingIndex = startingIndex;
        }

        @Override
        public void run() {
            // Runs 5 s after a failure. A result of -1 is below the limit and retries the same
            // index.
            int uploadAttempts = incrementTrackingUploadAttempts(trackingId);
            logMessage(trackingId + " " + uploadAttempts);
            if (isNetworkConnected()) {
                // Example with a limit of 3: the third failure skips this index, but the exclusion
                // below drops only sessions with more than 3 attempts, so later batches of this
                // session stay in the filtered list.
                if (uploadAttempts >= Constants.MAXIMUM_TRACKING_UPLOAD_ATTEMPTS) {
                    logMessage("Failed to upload tracking Data. Tracking Id = " + trackingId);
                    SqlHandler sqlHandler = new SqlHandler(context);
                    SQLiteDatabase db = sqlHandler.getReadableDatabase();
                    ArrayList<String> failedTrackingIds = getUploadFailedTrackingIds(db);
                    ArrayList<TrackingDataEntryModel> filteredTrackingData = new ArrayList<>();

                    for (int i = startingIndex + 1; i < pendingTrackingData.size(); i++) {
                        if (!failedTrackingIds.contains(pendingTrackingData.get(i).trackingId))
                            filteredTrackingData.add(pendingTrackingData.get(i));
                    }

                    db.close();
                    sqlHandler.close();
                    // Restarts on a new list at index 0, holding only the entries after the failed
                    // one.
                    startLocationDataSync(filteredTrackingData, 0);
                } else {
                    startLocationDataSync(pendingTrackingData, startingIndex);
                }
            } else {
                startInternetWaitingService();
            }
        }
    }

    private class SubmissionUploadFailedTask extends TimerTask {
        SubmissionModel submission;
        ArrayList<SubmissionModel> pendingSubmissions;
        int startingIndex;

        SubmissionUploadFailedTask(SubmissionModel submission, ArrayList<SubmissionModel> pendingSubmissions, int startingIndex) {
            this.submission = submission;
            this.pendingSubmissions = pendingSubmissions;
            this.startingIndex = startingIndex;
        }

        @Override
        public void run() {
            // The count is raised in memory and saved to the row, and the list slot is set again
            // so later steps see the new count.
            submission.uploadAttempts++;
            updateSubmissionCount(submission);
            pendingSubmissions.set(startingIndex, submission);

            if (isNetworkConnected()) {
                // Example with a limit of 5: the fifth failure moves on to the next index, and
                // getPendingSubmissions leaves this row out of later runs.
                if (submission.uploadAttempts >= Constants.MAXIMUM_SUBMISSION_ATTEMPTS) {
                    logMessage("Failed to upload submission. Adding to failed " + submission);
                    offlineSubmitSubmissions(pendingSubmissions, startingIndex + 1);
                } else {
                    offlineSubmitSubmissions(pendingSubmissions, startingIndex);
                }
            } else {
                startInternetWaitingService();
            }
        }
    }

    /**
     * Delays the next submission by 5 s after a success and runs it on the timer thread.
     */
    private class UploadSubmissionTask extends TimerTask {
        ArrayList<SubmissionModel> pendingSubmissions;
        int startingIndex;

        UploadSubmissionTask(ArrayList<SubmissionModel> pendingSubmissions, int startingIndex) {
            this.pendingSubmissions = pendingSubmissions;
            this.startingIndex = startingIndex;
        }

        @Override
        public void run() {
            offlineSubmitSubmissions(pendingSubmissions, startingIndex);
        }
    }
}
