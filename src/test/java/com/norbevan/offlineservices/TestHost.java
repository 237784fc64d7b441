package com.norbevan.offlineservices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * What the device does for the app between tests: a fresh process (Robolectric keeps one sandbox, so
 * the app's statics and WorkManager's singletons are reset), androidx.startup's provider, and time
 * passing while the app's threads work.
 */
final class TestHost {
    private TestHost() {
    }

    /** Resets the process-wide state and runs the manifest's startup provider, which starts WorkManager. */
    static Application startProcess() throws Exception {
        // These are reset before the provider runs below, so whatever it starts finds no state
        // left over from an earlier test.
        setStatic(LoggingService.class, "instance", null);
        setStatic(ForegroundService.class, "isRunning", false);
        setStatic(InternetWaitingService.class, "isRunning", false);
        setStatic(LocationTrackingService.class, "timer", null);
        LocationTrackingService.isRunning = false;
        ForegroundService.setAccessToken("");
        ForegroundService.productionStage = true;
        InternetWaitingService.setAccessToken("");
        LocationTrackingService.setAccessToken("");
        // Clearing these three makes the provider build WorkManager again for this test's
        // application, instead of finding the previous test's instance.
        setStatic(WorkManagerImpl.class, "sDelegatedInstance", null);
        setStatic(WorkManagerImpl.class, "sDefaultInstance", null);
        setStatic(AppInitializer.class, "sInstance", null);
        Robolectric.setupContentProvider(InitializationProvider.class, "in.darpanpetrolpump.androidx-startup");
        return RuntimeEnvironment.getApplication();
    }

    static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        // getDeclaredField sees only fields declared on owner itself, not inherited ones, and a
        // wrong name throws NoSuchFieldException.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object getStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Queues a worker with the token as WorkManager's callers do, and waits until it has finished. */
    static WorkInfo runWorker(Class<? extends ListenableWorker> worker, String accessToken) throws Exception {
        // The token goes in under "accessToken", the key the app's callers use.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(worker)
                .setInputData(new Data.Builder().putString("accessToken", accessToken).build())
                .build();
        WorkManager workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        workManager.enqueue(request);
        return awaitWork(() -> workManager.getWorkInfoById(request.getId()).get());
    }

    /** Waits until the given work has finished, idling the main looper meanwhile. */
    static WorkInfo awaitWork(Callable<WorkInfo> info) throws Exception {
        return await(() -> {
            WorkInfo current = info.call();
            // The info may be null before the request is visible, and only SUCCEEDED, FAILED or
            // CANCELLED end the wait.
            return current != null && current.getState().isFinished() ? current : null;
        });
    }

    /** Polls for up to 60 s, idling the main looper, until the condition gives a value. */
    static <T> T await(Callable<T> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            // Idling runs what the app's threads have posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null) {
                return value;
            }
            // The sleep gives background threads time to work. With a 60 000 ms wall-clock
            // deadline this is at most about 1200 polls.
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    static long insert(String table, Object... columnsAndValues) {
        SqlHandler sqlHandler = new SqlHandler(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = sqlHandler.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Arguments come in column, value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException. Each value is stored as its toString text.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object value = columnsAndValues[i + 1];
            values.put((String) columnsAndValues[i], value == null ? null : value.toString());
        }
        // This gives -1 when the row cannot be inserted.
        long id = db.insert(table, null, values);
        sqlHandler.close();
        return id;
    }

    static long count(String table, String where, String... args) {
        SqlHandler sqlHandler = new SqlHandler(RuntimeEnvironment.getApplication());
        // A null where counts every row in the table.
        long rows = android.database.DatabaseUtils.queryNumEntries(sqlHandler.getReadableDatabase(), table, where, args);
        sqlHandler.close();
        return rows;
    }
}
