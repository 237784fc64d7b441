/*
 * Runs SystemSettings.echo under Robolectric and checks that it returns its argument and logs it
 * once, at INFO, under the tag Echo, as ShadowLog captured it.
 */
package com.norbevan.plugins.system;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SystemSettingsTest {

    @Test
    public void echoLogsAtInfoAndReturnsValue() {
        assertEquals("hello", new SystemSettings().echo("hello"));

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Echo");
        // A second Echo log line fails the test here.
        assertEquals(1, logs.size());
        assertEquals(Log.INFO, logs.get(0).type);
        assertEquals("hello", logs.get(0).msg);
    }
}
