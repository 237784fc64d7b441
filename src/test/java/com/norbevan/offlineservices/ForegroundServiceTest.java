/*
 * Drives offline sync end to end. startSync runs DataSyncWorker through TestHost with an access
 * token, takes the ForegroundService start the worker requested and creates that service, and the
 * tests wait until the service stops itself. Rows go straight into OFFLINE_SUBMISSIONS,
 * FILE_UPLOAD_META, TRACKING_DATA and FAILED_TRACKING_SESSIONS. A BackendStandIn started per test
 * records every request and holds the submissions, files and tracking sessions the asserts read.
 * Further tests cover sync without a network, which hands over to InternetWaitingService, and a
 * foreground start that Android refuses.
 */
package com.norbevan.offlineservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Base64;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.norbevan.backend.BackendStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Offline sync and internet waiting, started as the device starts them: WorkManager runs the worker,
 * and the service start it records is built by Robolectric. The backend is the stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {

    private Application app;
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        app = TestHost.startProcess();
        backend = BackendStandIn.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void syncSendsSubmissionsFilesAndTrackingData() throws Exception {
        // The backend already holds s-1, so the s-1 row must go as an edit that replaces its
        // answers. The row with an empty submissionId must create a new submission, which gives 2
        // submissions afterwards.
        backend.submissions.put("s-1", new JSONObject("{\"submissionId\":\"s-1\",\"answers\":[\"old\"]}"));
        // This row's META_DATA names region EU and a public app, which the asserts below tie to
        // the regional public createSubmission host and path. The edit, with empty META_DATA, goes
        // to the default host.
        TestHost.insert("OFFLINE_SUBMISSIONS", "PAYLOAD", "{\"submissionId\":\"\",\"appId\":\"a1\",\"workplaceId\":\"w1\",\"answers\":[\"new\"]}",
                "NUMBER_OF_ATTEMPTS", 0, "META_DATA", "{\"dataCenterRegion\":\"EU\",\"isPublicApp\":true}");
        TestHost.insert("OFFLINE_SUBMISSIONS", "PAYLOAD", "{\"submissionId\":\"s-1\",\"appId\":\"a1\",\"workplaceId\":\"w1\",\"answers\":[\"edited\"]}",
                "NUMBER_OF_ATTEMPTS", 0, "META_DATA", "{}");
        byte[] photo = randomBytes(100_000);
        // The local name u1_photo.png must arrive as u1/photo.png, so the underscore in the file
        // name becomes a slash in the uploaded key.
        Files.write(new File(app.getFilesDir(), "u1_photo.png").toPath(), photo);
        TestHost.insert("FILE_UPLOAD_META", "FILE_NAME", "u1_photo.png", "FILE_TYPE", "image/png", "UPLOAD_ATTEMPTS", 0, "UPLOAD_SEQUENCE", 0);
        insertTracking("t1", "TRACKING", coordinates(1_700_000_000_000L, 300));
        insertTracking("t1", "STOPPED", coordinates(1_700_000_900_000L, 1));
        insertTracking("t1", "TRACKING", coordinates(1_700_000_300_000L, 300));
        insertTracking("t1", "TRACKING", coordinates(1_700_000_600_000L, 10));

        ServiceController<ForegroundService> sync = startSync("token-1");
        TestHost.await(() -> shadowOf(sync.get()).isStoppedBySelf() ? true : null);

        assertEquals(2, backend.submissions.size());
        assertEquals("[\"edited\"]", backend.submissions.get("s-1").getJSONArray("answers").toString());
        BackendStandIn.Request created = backend.requestsTo("/createSubmission").get(0);
        assertEquals("api-eu.norbevan.com/appdatav2/public/createSubmission", created.host + created.path);
        BackendStandIn.Request edited = backend.requestsTo("/editSubmission").get(0);
        assertEquals("apiv2.norbevan.com/appdatav2/editSubmission", edited.host + edited.path);

        assertArrayEquals(photo, backend.files.get("u1/photo.png"));
        assertEquals(3, backend.requestsTo("/uploadS3FileSequence").size());
        // The local file is deleted once the backend holds it in full.
        assertFalse(new File(app.getFilesDir(), "u1_photo.png").exists());

        // Rows of one session and status merge while a batch holds at most 500 coordinates, and
        // batches go in time order, STOPPED last.
        List<BackendStandIn.Request> upserts = backend.requestsTo("/upsertTrackingData");
        // The three TRACKING rows are taken in time order. The second 300-row batch joins the
        // first because that batch held 300 (at most 500), making 600; the 10-row batch then
        // starts anew because 600 is over 500. STOPPED is another status and goes last with 1,
        // giving sizes 600, 10 and 1 and 611 coordinates on the session.
        assertEquals(3, upserts.size());
        int[] sizes = {600, 10, 1};
        for (int i = 0; i < sizes.length; i++) {
            assertEquals(sizes[i], new JSONObject(upserts.get(i).body).getJSONArray("coordinates").length());
        }
        JSONObject session = backend.trackingSessions.get("t1");
        assertEquals("STOPPED", session.getString("trackingStatus"));
        assertEquals(611, session.getJSONArray("coordinates").length());

        // Every request, including file and tracking uploads, must carry the token given to
        // DataSyncWorker, so the token has to pass from the worker to the service.
        for (BackendStandIn.Request request : backend.requests) {
            assertEquals("token-1", request.authorization);
        }
        // A sync that sends everything leaves all three tables empty.
        assertEquals(0, TestHost.count("OFFLINE_SUBMISSIONS", null));
        assertEquals(0, TestHost.count("FILE_UPLOAD_META", null));
        assertEquals(0, TestHost.count("TRACKING_DATA", null));
        sync.destroy();
    }

    @Test
    public void failuresCountAttemptsSkipAtLimitAndUploadsResume() throws Exception {
        // An edit of a submission the backend does not hold fails with a bare 404; it has one attempt left.
        TestHost.insert("OFFLINE_SUBMISSIONS", "PAYLOAD", "{\"submissionId\":\"gone\",\"appId\":\"a1\",\"workplaceId\":\"w1\"}",
                "NUMBER_OF_ATTEMPTS", 9, "META_DATA", "{}");
        // A file whose upload was opened and got its first chunk before the app stopped.
        byte[] video = randomBytes(250_000);
        Files.write(new File(app.getFilesDir(), "u2_clip.mp4").toPath(), video);
        // Chunk sizes count Base64 characters. 250_000 bytes encode to far more than 150000
        // characters, so after chunk 0 the rest needs chunks from sequence 1 on.
        String encoded = Base64.encodeToString(video, Base64.DEFAULT);
        // The upload is opened and its first chunk sent through NorbevanAccessor directly, with
        // one callback for both success and error. Each answer is taken from the queue with a 30 s
        // wait, so the next step runs only after the backend has replied.
        NorbevanAccessor accessor = new NorbevanAccessor(true, app);
        BlockingQueue<String> answers = new ArrayBlockingQueue<>(1);
        androidx.arch.core.util.Function<String, String> answer = text -> {
            answers.add(text);
            return null;
        };
        accessor.startFileUpload("u2_clip.mp4", encoded.length(), 150000, "video/mp4", "token-1", null, null, answer, answer);
        String uploadId = new JSONObject(answers.poll(30, TimeUnit.SECONDS)).getString("uploadId");
        accessor.uploadChunk(encoded.substring(0, 150000), uploadId, 0, "token-1", null, null, answer, answer);
        assertNotNull(answers.poll(30, TimeUnit.SECONDS));
        // The row records the uploadId and UPLOAD_SEQUENCE 1. The sync must therefore resume under
        // that upload, with no /startS3Upload, and the first chunk it sends must be sequence 1.
        TestHost.insert("FILE_UPLOAD_META", "FILE_NAME", "u2_clip.mp4", "FILE_TYPE", "video/mp4", "UPLOAD_ATTEMPTS", 0,
                "UPLOAD_ID", uploadId, "UPLOAD_SEQUENCE", 1);
        // A tracking session at the failure limit, whose row can't be sent.
        insertTracking("t-bad", "TRACKING", "not a list");
        // The row's coordinates are not a JSON list, so it can't be sent. t-bad already counts 10
        // failed attempts; after the sync it counts 11, and the row stays.
        TestHost.insert("FAILED_TRACKING_SESSIONS", "TRACKING_ID", "t-bad", "UPLOAD_ATTEMPTS", 10);
        // Clearing the request log drops the two upload requests made above, so the counts below
        // see only the sync.
        backend.requests.clear();

        ServiceController<ForegroundService> sync = startSync("token-1");
        TestHost.await(() -> shadowOf(sync.get()).isStoppedBySelf() ? true : null);

        assertEquals(1, backend.requestsTo("/editSubmission").size());
        // The failed edit raises NUMBER_OF_ATTEMPTS from 9 to 10 and keeps the row.
        assertEquals(1, TestHost.count("OFFLINE_SUBMISSIONS", "NUMBER_OF_ATTEMPTS = 10"));
        assertTrue(backend.requestsTo("/startS3Upload").isEmpty());
        assertEquals(1, new JSONObject(backend.requestsTo("/uploadS3FileSequence").get(0).body).getInt("sequence"));
        assertArrayEquals(video, backend.files.get("u2/clip.mp4"));
        assertEquals(1, TestHost.count("FAILED_TRACKING_SESSIONS", "UPLOAD_ATTEMPTS = 11"));
        assertEquals(1, TestHost.count("TRACKING_DATA", null));
        // Nothing that is left may still be sent, so the service stops instead of waiting for internet.
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag(InternetWaitingWorker.class.getName()).get().isEmpty());
        sync.destroy();
    }

    @Test
    public void withoutNetworkSyncWaitsForInternetThenQueuesSync() throws Exception {
        // The active network is saved and then removed, so the sync finds no connection. It is
        // restored later so the waiting service can see the internet return.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ServiceController<ForegroundService> sync = startSync("token-2");

        // With no network, an InternetWaitingWorker runs and succeeds. Idling the main looper 5 s
        // lets the sync service stop itself, and the next recorded start is
        // InternetWaitingService.
        WorkInfo waiting = TestHost.awaitWork(() -> work(InternetWaitingWorker.class).stream().findFirst().orElse(null));
        assertEquals(WorkInfo.State.SUCCEEDED, waiting.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shadowOf(sync.get()).isStoppedBySelf());
        sync.destroy();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(InternetWaitingService.class.getName(), started.getComponent().getClassName());
        ServiceController<InternetWaitingService> waiter = Robolectric.buildService(InternetWaitingService.class, started).create();
        assertNotNull(shadowOf(waiter.get()).getLastForegroundNotification());
        // The static token is cleared here, so finding token-2 again later shows that the token
        // travelled with the newly queued sync.
        ForegroundService.setAccessToken(null);
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // The second DataSyncWorker, queued by the waiting service, has run with the token.
        TestHost.await(() -> work(DataSyncWorker.class).size() == 2
                && work(DataSyncWorker.class).stream().allMatch(info -> info.getState().isFinished())
                && "token-2".equals(TestHost.getStatic(ForegroundService.class, "accessToken")) ? true : null);
        // Polls after the one that found the network queue no further syncs.
        Thread.sleep(6000);
        assertEquals(2, work(DataSyncWorker.class).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shadowOf(waiter.get()).isStoppedBySelf());
        waiter.destroy();
    }

    @Test
    public void refusedForegroundStartPostsSyncFailedNotification() throws Exception {
        ServiceController<ForegroundService> sync = Robolectric.buildService(ForegroundService.class);
        // The shadow is told to throw from startForeground before create() runs, because the
        // refusal has to hit during creation.
        shadowOf(sync.get()).setThrowInStartForeground(new ForegroundServiceStartNotAllowedException("app in background"));
        sync.create();

        Notification failed = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(14);
        assertNotNull(failed);
        assertEquals("Data sync failed", shadowOf(failed).getContentTitle());
        // On a device, a PendingIntent built from a null context throws; Robolectric only records it.
        assertNotNull(shadowOf(failed.contentIntent).getSavedContext());
        assertEquals("com.bravevel.MainActivity", shadowOf(failed.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(sync.get()).isStoppedBySelf());
        assertFalse(ForegroundService.isRunning());
    }

    /** DataSyncWorker runs with the token and starts ForegroundService, which the host then creates. */
    private ServiceController<ForegroundService> startSync(String accessToken) throws Exception {
        // runWorker must end SUCCEEDED. Robolectric only records the worker's service start, so
        // the service is built here from that recorded intent and carries whatever the worker put
        // in it.
        assertEquals(WorkInfo.State.SUCCEEDED, TestHost.runWorker(DataSyncWorker.class, accessToken).getState());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(ForegroundService.class, started).create();
    }

    /**
     * WorkManager tags each request with its worker's class name, which lets the tests find a
     * worker's runs by that name.
     */
    private List<WorkInfo> work(Class<?> worker) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosByTag(worker.getName()).get();
    }

    private static void insertTracking(String trackingId, String status, String coordinates) {
        TestHost.insert("TRACKING_DATA", "TRACKING_ID", trackingId, "APP_ID", "a1", "FIELD_ID", "f1",
                "SUBMISSION_REFERENCE_ID", "r1", "COORDINATES", coordinates, "STATUS", status, "WORKPLACE_ID", "w1");
    }

    /** Coordinates as LocationTrackingService writes them: lat,lng,time,accuracy,speed,provider,... */
    private static String coordinates(long firstTime, int count) {
        // Each entry is one comma-separated text. Times step 1000 ms from firstTime and longitude
        // 0.0001 per entry; for example, entry 2 from 1_700_000_000_000 reads
        // 12.9,77.5002,1700000002000,...
        JSONArray list = new JSONArray();
        for (int i = 0; i < count; i++) {
            list.put("12.9," + (77.5 + i / 10000.0) + "," + (firstTime + i * 1000L) + ",5.0,0.0,gps,80.0,0,0,3");
        }
        return list.toString();
    }

    private static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        // Seeding Random with the size makes each size give the same bytes on every run.
        new Random(size).nextBytes(bytes);
        return bytes;
    }
}
