/*
 * Runs LocationTrackingService under Robolectric, with sessions put straight into TRACKING_STATE,
 * and reads what it writes to TRACKING_DATA. The first test feeds one GPS fix plus provider and
 * memory events, then waits for two save rounds 30 s apart. Sessions still active get TRACKING
 * rows, ended ones get STOPPED rows, and the service stops once no session is left. Other tests
 * cover a save with only coarse permission, the repeating 5-minute alarm that restarts the service
 * through a broadcast, and a refused foreground start from that broadcast.
 */
package com.norbevan.offlineservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Location tracking and its alarm watchdog, run as Android runs them. */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackingServiceTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestHost.startProcess();
        // Fine location is granted for every test; the coarse-only test revokes it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A device always holds this sticky broadcast; the device-status task reads it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
    }

    @Test
    public void fixesAndMarkersAreSavedPerSessionUntilNoSessionIsLeft() throws Exception {
        long start = System.currentTimeMillis();
        // live stays active 45 s and ending 15 s. The first save at 30 s therefore finds ending
        // expired and live still running, and the second save at 60 s finds live expired too.
        insertSession("live", start - 60_000, start + 45_000);
        insertSession("ending", start - 60_000, start + 15_000);
        // The token set here is the one the service later hands to ForegroundService, checked
        // below as token-3.
        LocationTrackingService.setAccessToken("token-3");
        ServiceController<LocationTrackingService> tracking = Robolectric.buildService(LocationTrackingService.class).create();
        LocationManager locationManager = app.getSystemService(LocationManager.class);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.97);
        fix.setLongitude(77.59);
        fix.setAccuracy(5f);
        // The fix is dated 1 s back, inside both sessions' windows, which opened 60 s earlier.
        fix.setTime(System.currentTimeMillis() - 1000);
        shadowOf(locationManager).simulateLocation(fix);
        // Disabling GPS makes the service post notification 11, whose intent opens the location
        // source settings.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        Notification disabled = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(11);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(disabled.contentIntent).getSavedIntent().getAction());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        tracking.get().onLowMemory();
        // Leaving the app is no memory warning: no marker and no notification.
        tracking.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(12));
        tracking.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(12));

        // The save task runs 30 s after the start: both sessions get the fix and the markers, the
        // ended one as STOPPED, and a sync is queued with the token.
        Map<String, String> first = TestHost.await(() -> trackingRows().size() == 2 ? trackingRows() : null);
        // live gets 5 entries: the fix first, in lat,lng,time,accuracy order, then four markers
        // whose first two fields repeat one number. The test checks only that each marker pair
        // appears.
        JSONArray live = new JSONArray(first.get("live TRACKING"));
        assertEquals(5, live.length());
        assertTrue(live.getString(0), live.getString(0).startsWith("12.97,77.59," + fix.getTime() + ",5.0,"));
        String markers = live.toString();
        for (String marker : new String[]{"702.0,702.0", "701.0,701.0", "703.0,703.0", "704.0,704.0"}) {
            assertTrue(markers, markers.contains(marker));
        }
        // ending holds the same entries as live, only under status STOPPED, because both sessions
        // were in their windows when the events came.
        assertEquals(live.toString(), first.get("ending STOPPED"));
        // The ended session's state row is removed, leaving one of the two.
        assertEquals(1, TestHost.count("TRACKING_STATE", null));
        TestHost.await(() -> "token-3".equals(TestHost.getStatic(ForegroundService.class, "accessToken")) ? true : null);
        // A session is still left, so the service keeps running.
        assertFalse(shadowOf(tracking.get()).isStoppedBySelf());

        // 30 s later the last session has ended: with no fix in its window it gets one system entry
        // with the device status (battery 90 %), then the service stops.
        Map<String, String> second = TestHost.await(() -> trackingRows().size() == 3 ? trackingRows() : null);
        JSONArray stopped = new JSONArray(second.get("live STOPPED"));
        assertEquals(1, stopped.length());
        // The entry follows the fix layout: 777,777 in the lat and lng places, the time, accuracy
        // 100, speed 0 and provider system. Next comes battery EXTRA_LEVEL 45 over EXTRA_SCALE 50
        // = 90.0, then two fields that may be 0 or 1, then 0.
        assertTrue(stopped.getString(0), stopped.getString(0).matches("777,777,\\d+,100,0,system,90\\.0,[01],[01],0"));
        assertEquals(0, TestHost.count("TRACKING_STATE", null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shadowOf(tracking.get()).isStoppedBySelf());
        tracking.destroy();
    }

    @Test
    public void withCoarseLocationOnlyASessionWithoutFixesIsStillSaved() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        long start = System.currentTimeMillis();
        insertSession("coarse", start - 60_000, start + 15_000);
        ServiceController<LocationTrackingService> tracking = Robolectric.buildService(LocationTrackingService.class).create();
        // No fix for over a minute, so the save asks for a one-off fix, which needs fine location.
        Field lastFix = LocationTrackingService.class.getDeclaredField("lastLocationFetchTimestamp");
        lastFix.setAccessible(true);
        // The last fetch is set 120 s back by reflection, so at the save the gap is over a minute
        // and the one-off fix is attempted without fine location.
        lastFix.setLong(tracking.get(), start - 120_000);

        Map<String, String> rows = TestHost.await(() -> trackingRows().isEmpty() ? null : trackingRows());
        // The session is still saved, with its system entry and as STOPPED, since coarse ended
        // after 15 s.
        assertTrue(rows.get("coarse STOPPED"), rows.get("coarse STOPPED").contains(",system,"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shadowOf(tracking.get()).isStoppedBySelf());
        tracking.destroy();
    }

    @Test
    public void watchdogAlarmRestartsStoppedServiceAndIsCancelledOnDestroy() throws Exception {
        LocationTrackingService.setAccessToken("token-4");
        // The time is read before create, and Robolectric's clock does not advance on its own. The
        // alarm must therefore be on the wake-up elapsed clock, trigger exactly 300_000 ms later
        // and repeat every 300_000 ms.
        long now = SystemClock.elapsedRealtime();
        ServiceController<LocationTrackingService> tracking = Robolectric.buildService(LocationTrackingService.class).create();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(now + 300_000, alarm.getTriggerAtMs());
        assertEquals(300_000, alarm.getIntervalMs());
        // Clearing the recorded starts means any start found later came from the alarm's
        // broadcast.
        shadowOf(app).clearStartedServices();

        // While the system lists the service, the alarm's broadcast leaves it alone.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, LocationTrackingService.class);
        ShadowActivityManager activityManager = shadowOf(app.getSystemService(ActivityManager.class));
        activityManager.setServices(Collections.singletonList(running));
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // Once it is no longer listed, the broadcast starts it again with the token.
        activityManager.setServices(Collections.emptyList());
        // The token is blanked before the restart, so finding token-4 afterwards shows the restart
        // restored the earlier token rather than keeping the blank.
        LocationTrackingService.setAccessToken("");
        // A repeating alarm is scheduled anew each time it fires.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationTrackingService.class.getName(), started.getComponent().getClassName());
        assertEquals("token-4", TestHost.getStatic(LocationTrackingService.class, "accessToken"));
        tracking.destroy();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Android refuses a foreground start while the app is in the background.
        Context background = new ContextWrapper(app) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                throw new ForegroundServiceStartNotAllowedException("app in background");
            }
        };
        // The receiver is called directly with the alarm's saved intent and a context whose
        // startForegroundService throws. This reaches the refusal path, which must post
        // notification 15.
        new LocationTrackingServiceRestartReceiver().onReceive(background, shadowOf(alarm.operation).getSavedIntent());
        Notification failed = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(15);
        assertEquals("Location tracking failed", shadowOf(failed).getContentTitle());
    }

    /**
     * Inserts one TRACKING_STATE row in state TRACKING with region IN. activeTill and startedAt
     * are epoch milliseconds, read against System.currentTimeMillis in the tests.
     */
    private static void insertSession(String trackingId, long startedAt, long activeTill) {
        TestHost.insert("TRACKING_STATE", "TRACKING_ID", trackingId, "appId", "a1", "state", "TRACKING", "fieldId", "f1",
                "submissionReferenceId", "r1", "activeTill", activeTill, "startedAt", startedAt, "workplaceId", "w1",
                "dataCenterRegion", "IN");
    }

    /** TRACKING_DATA's coordinates by "trackingId status". */
    private Map<String, String> trackingRows() {
        // Opens and closes its own SqlHandler for each read. Keys are trackingId plus status, so a
        // session with both a TRACKING and a STOPPED row gives two keys, and a second row with the
        // same key replaces the first.
        Map<String, String> rows = new HashMap<>();
        SqlHandler sqlHandler = new SqlHandler(app);
        SQLiteDatabase db = sqlHandler.getReadableDatabase();
        try (Cursor cursor = db.query("TRACKING_DATA", null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                rows.put(cursor.getString(cursor.getColumnIndexOrThrow("TRACKING_ID")) + " "
                        + cursor.getString(cursor.getColumnIndexOrThrow("STATUS")),
                        cursor.getString(cursor.getColumnIndexOrThrow("COORDINATES")));
            }
        }
        sqlHandler.close();
        return rows;
    }
}
