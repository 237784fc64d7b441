/*
 * Runs NorbevanAccessor.uploadLogFiles against a BackendStandIn started per test, over a logs
 * folder in the cache directory that holds two files. An accessor built with false and region US
 * must store both files under a folder named by stage and region, then app id, device id and
 * android. It must also ask the matching host for each upload URL with the given token. With the
 * backend stopped, the upload must throw an IOException naming the failed file.
 */
package com.norbevan.offlineservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.norbevan.backend.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Log upload, as a caller in the package runs it, against the backend stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class NorbevanAccessorTest {

    private Application app;
    private BackendStandIn backend;
    private File logs;

    @Before
    public void setUp() throws Exception {
        app = TestHost.startProcess();
        backend = BackendStandIn.start();
        logs = new File(app.getCacheDir(), "logs");
        // mkdirs returns true only when it created the folder, so this also checks that each test
        // starts without a logs folder.
        assertTrue(logs.mkdirs());
        Files.write(new File(logs, "offline-logs-latest.txt").toPath(), "latest".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(logs, "offline-logs.2026-12-01.0.txt").toPath(), "older".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void logFilesGoToStageAndRegionBucket() throws Exception {
        new NorbevanAccessor(false, app).uploadLogFiles("a1", logs.getPath(), "dev1", "token-1", "US");

        assertEquals(2, backend.objects.size());
        String folder = "norbevan-offline-logs-preprod-us/a1/dev1/android/";
        assertArrayEquals("latest".getBytes(StandardCharsets.UTF_8), backend.objects.get(folder + "offline-logs-latest.txt"));
        assertArrayEquals("older".getBytes(StandardCharsets.UTF_8), backend.objects.get(folder + "offline-logs.2026-12-01.0.txt"));
        for (BackendStandIn.Request asked : backend.requestsTo("/generateFileUploadUrl")) {
            assertEquals("preprod-us.norbevan.com", asked.host);
            assertEquals("token-1", asked.authorization);
        }
    }

    @Test
    public void firstFailedLogFileThrows() {
        // Stopping the backend makes the first file's request fail. The AssertionError after the
        // call is thrown only if uploadLogFiles returns normally, and the IOException catch lets
        // it through.
        backend.stop();
        try {
            new NorbevanAccessor(true, app).uploadLogFiles("a1", logs.getPath(), "dev1", "token-1", "IN");
            throw new AssertionError("no failure");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Error uploading file: "));
        }
    }
}
