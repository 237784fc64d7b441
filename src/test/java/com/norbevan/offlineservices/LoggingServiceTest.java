/*
 * Logs one line at each level from VERBOSE to ERROR through LoggingService, then reads
 * logs/offline-logs-latest.txt under the files directory. DEBUG, INFO, WARN and ERROR lines must
 * appear with their level word and "tag: message" text, while the VERBOSE line must be absent.
 */
package com.norbevan.offlineservices;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LoggingServiceTest {

    @Test
    public void levelsFromDebugUpAreWrittenToLatestFile() throws Exception {
        Application app = TestHost.startProcess();
        LoggingService logging = LoggingService.getInstance(app);
        logging.log(Log.VERBOSE, "T", "verbose-line");
        logging.log(Log.DEBUG, "T", "debug-line");
        logging.log(Log.INFO, "T", "info-line");
        logging.log(Log.WARN, "T", "warn-line");
        logging.log(Log.ERROR, "T", "error-line");

        // The file is read right after log returns, so the test relies on each line being written
        // by then.
        String file = new String(Files.readAllBytes(new File(app.getFilesDir(), "logs/offline-logs-latest.txt").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(file, file.contains(" DEBUG ") && file.contains("T: debug-line"));
        assertTrue(file, file.contains(" INFO ") && file.contains("T: info-line"));
        assertTrue(file, file.contains(" WARN ") && file.contains("T: warn-line"));
        assertTrue(file, file.contains(" ERROR ") && file.contains("T: error-line"));
        assertFalse(file, file.contains("verbose-line"));
    }
}
