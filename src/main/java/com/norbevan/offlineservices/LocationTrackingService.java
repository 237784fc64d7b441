/*
 * Runs a foreground location-tracking service that buffers GPS fixes and event markers in memory
 * and periodically writes them into a local SQLite database, once per tracking session. The
 * LocationManager listener, the provider and memory callbacks and a one-off current-location fetch
 * all append to one shared concurrent queue. A static Timer runs two tasks: one samples battery,
 * power-saving and GNSS signal state every ten minutes, and one drains the queue every thirty
 * seconds into TRACKING_DATA rows for each TRACKING_STATE session, deletes sessions past their
 * end, enqueues a sync worker and stops the service once no session remains. onCreate must reach
 * the foreground state before listeners and timers start, and onDestroy cancels the alarm, timer,
 * listeners and wake lock.
 */
package com.norbevan.offlineservices;

import android.Manifest;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import org.json.JSONArray;

public class LocationTrackingService extends Service {

  /**
   * Also serves as the wake lock tag and the tag passed to LoggingService.
   */
  private static final String TAG = "IONIC_PLUGIN";
  private static final String CHANNEL_ID = "NorbevanLocationTrackingServiceChannel";
  private static final String NOTIFICATION_TITLE = "Live tracking in progress";

  /**
   * The foreground notification shares this ID with the provider enabled and disabled
   * notifications, so those replace its text rather than adding a second entry.
   */
  private static final int TRACKING_IN_PROGRESS_NOTIFICATION_ID = 11;
  private static final int LOW_MEMORY_NOTIFICATION_ID = 12;
  private static final int LOCATION_TRACKING_FAILED_NOTIFICATION_ID = 13;

  private FusedLocationProviderClient fusedLocationClient;
  private LocationCallback locationCallback;

  public LocationManager locationManager;
  public LocationListener locationListener;
  private Context context;

  // Fixes and markers are added on the main thread and drained on the timer thread.
  private Queue<Location> locationData = new ConcurrentLinkedQueue<Location>();
  /**
   * Static, so it is one lock for the whole class: a save from any instance of this service holds
   * the database alone while it runs.
   */
  private static final Object dbLock = new Object();

  /**
   * Static and created only when null, so a second onCreate while a timer exists schedules no
   * further tasks; onDestroy cancels it and resets it to null so the next instance schedules
   * afresh.
   */
  private static Timer timer;
  /**
   * Used as the minimum interval in milliseconds and the minimum distance in meters for GPS
   * provider updates.
   */
  private static final Integer MINIMUM_TIME_IN_MILLISECONDS = 5000;
  private static final Integer MINIMUM_DISTANCE_IN_METERS = 20;

  /**
   * Empty until setAccessToken is called; handed to the service-checker alarm and to each sync
   * worker request.
   */
  private static String accessToken = "";
  private PowerManager.WakeLock wakeLock;

  private float batteryPercentage;
  private boolean batteryOptimizationEnabled;
  private boolean powerSaverModeEnabled;
  private int gpsSignalStrength = 0;  // 0: Weak, 1: Fair, 2: Good, 3: Strong, 4: Excellent
  /**
   * Written by the GNSS callback on every satellite status change, while gpsSignalStrength above
   * only takes a copy of it every ten minutes, so stored rows report that snapshot.
   */
  private int currentGpsSignalStrength = 0;  // Track the current value (0-4)
  private GnssStatus.Callback gnssStatusCallback;
  /**
   * Compared against now in SaveToDbTask: once more than 60000 ms pass without a fix, a one-off
   * current location is requested.
   */
  private long lastLocationFetchTimestamp;

  @Override
  public void onCreate() {
    super.onCreate();
    context = this.getApplicationContext();
    logMessage("Service created");
    // Static flag read through isRunning(); it is set before the foreground start, so it is
    // already true even if that start fails below.
    isRunning = true;


    // Held with no timeout from here until onDestroy, including when the foreground start fails
    // and stopSelf leads to onDestroy.
    acquireWakeLock();
    // Create the notification channel if necessary
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
        CHANNEL_ID,
        "Norbevan Location Tracking Service Channel",
        NotificationManager.IMPORTANCE_HIGH
      );

      NotificationManager manager = getSystemService(NotificationManager.class);
      if (manager != null) {
        manager.createNotificationChannel(channel);
      }
    }

    PendingIntent pendingIntent = PendingIntent.getActivity(
      context,
      0,
      context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    // Create the notification to display while the service is running
    Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle(NOTIFICATION_TITLE)
      .setSmallIcon(R.drawable.ic_notification_icon)
      .setColor(getResources().getColor(R.color.notificationColor, getTheme()))
      .setCategory(Notification.CATEGORY_SERVICE)
      .setContentIntent(pendingIntent)
      .setOngoing(true)
      .build();

    // Start the service as a foreground service
    try {
      // On API 29 and above the service declares the location type, which the platform expects
      // from a service that reads location while in the foreground.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Specify the foreground service type for Android 10 and above
        startForeground(TRACKING_IN_PROGRESS_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      } else {
        startForeground(TRACKING_IN_PROGRESS_NOTIFICATION_ID, notification);
      }
    } catch (ForegroundServiceStartNotAllowedException e) {
      // Fallback in case the service is not allowed to start
      // Show a notification with a PendingIntent to open the app
      logMessage("ForegroundServiceStartNotAllowedException in onCreate: " + e.getMessage());
      // When the platform refuses the foreground start, the service stops itself and posts a
      // dismissible notification that opens the app's launch activity instead.
      stopSelf();
      showNotification(
        LOCATION_TRACKING_FAILED_NOTIFICATION_ID,
        context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()),
        "Location tracking failed",
        "Please relaunch the app",
        false
      );
      return;
    }catch (Exception e) {
      logMessage("Error starting foreground service: " + e.getMessage());
      stopSelf();
      return;
    }

    // Starting the clock at service start keeps the first save from fetching a current location
    // until a full minute has gone by without a fix.
    this.lastLocationFetchTimestamp = System.currentTimeMillis();

    // Start listening to GPS updates
    try {
      startLocationManagerLocationUpdates();
      if(timer == null){
        timer = new Timer();
        // Do every 10 minutes
        timer.schedule(new GetDeviceStatusTask(), 0, 600000);
        // Run after 30 seconds and then every 30 seconds
        timer.schedule(new SaveToDbTask(),30000,30000);
      }
      // The alarm is scheduled only if the location request above did not throw, because a thrown
      // exception skips this line.
      AlarmUtils.scheduleInexactRepeatingAlarm(this, accessToken);
    } catch (SecurityException e) {
      logMessage("Failed to request for location manager location updates: " + e.getMessage());
    }catch(IllegalArgumentException e){
      logMessage("Illegal argument " + e.getMessage());
    }catch(Exception e){
      logMessage("Failed while location manager instance" +e.getMessage());
    }

  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START_STICKY asks the system to recreate the service after it is killed; onCreate then
    // reschedules the work.
    super.onStartCommand(intent, flags, startId);

    // Restart the service if it's killed
    return START_STICKY;
  }

  @Override
  public void onLowMemory() {
    // Each event type uses its own out-of-range coordinate pair (701 enabled, 702 disabled, 703
    // low memory, 704 trim memory, 707 one-off fetch) so the saved batch records when the event
    // occurred; this one marks a low-memory callback.
    Location marker = new Location("gps");
    marker.setLatitude(703.0);
    marker.setLongitude(703.0);
    marker.setTime(System.currentTimeMillis());
    marker.setAccuracy(100.0f);
    marker.setSpeed(0.0f);
    locationData.add(marker);
    logMessage("ON_LOW_MEMORY");
    super.onLowMemory();
  }

  @Override
  public void onTrimMemory(int level) {
    // A marker location is queued like a fix, so the trim memory event is saved with the next
    // batch, and a user notification is posted. Hiding the app's UI is no memory warning.
    if (level == TRIM_MEMORY_UI_HIDDEN) {
      super.onTrimMemory(level);
      return;
    }
    Location marker = new Location("gps");
    marker.setLatitude(704.0);
    marker.setLongitude(704.0);
    marker.setTime(System.currentTimeMillis());
    marker.setAccuracy(100.0f);
    marker.setSpeed(0.0f);
    locationData.add(marker);

    logMessage("ON_TRIM_MEMORY");
    showNotification(
      LOW_MEMORY_NOTIFICATION_ID,
      context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()),
      "Phone is running out of memory",
      "This may stop the live tracking. Tap to resume.",
      false
    );

    super.onTrimMemory(level);
  }

  @Override
  public void onDestroy() {
    // The timer is cancelled before the listener is removed so no save task runs against a stopped
    // listener; any exception here is logged, and the wake lock release and super call still run.
    logMessage("Service destroyed");
    isRunning = false;
    try {
      logMessage("Cancelling service checker alarm");
      AlarmUtils.cancelAlarm(this);
      logMessage("Cancelling timers");
      if(timer != null) {
        timer.cancel();
        timer = null;
      }
      logMessage("Stopping location updates listener");
      this.locationManager.removeUpdates(this.locationListener);
      // Unregister GNSS status callback
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && gnssStatusCallback != null) {
        // Only registered on API 24 and above, so the same check guards the unregister call.
        locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
      }

    } catch(Exception e){
      logMessage("Error while closing location updates" + e.getMessage());
    }
    releaseWakeLock();
    super.onDestroy();
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  private void startLocationManagerLocationUpdates(){
      // Without fine location permission nothing is requested and locationManager stays null;
      // onDestroy and getCurrentLocation are written to tolerate that.
      if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED) {

        locationManager =
          (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        locationListener = new LocationListener() {
          @Override
          public void onLocationChanged(Location location) {
            logMessage("LastLocation: gps " + location);
            if (location != null) {
              locationData.add(location);
              // Uses the fix's own time rather than the current time, so the 60-second staleness
              // check measures from the fix.
              lastLocationFetchTimestamp = location.getTime();
            }
          }

          @Override
          public void onStatusChanged(String provider, int status, Bundle extras) {
            LocationTrackingService.this.logMessage("onStatusChanged" + provider + status + extras);
          }

          @Override
          public void onProviderEnabled(String provider) {
            Location marker = new Location("gps");
            marker.setLatitude(701.0);
            marker.setLongitude(701.0);
            marker.setTime(System.currentTimeMillis());
            marker.setAccuracy(100.0f);
            marker.setSpeed(0.0f);
            locationData.add(marker);
            logMessage("GPS enabled");
            // Reuses the foreground notification ID, restoring the tracking title and clearing any
            // earlier "location disabled" text.
            showNotification(
              TRACKING_IN_PROGRESS_NOTIFICATION_ID,
              context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()),
              NOTIFICATION_TITLE,
              "",
              true
            );
          }

          @Override
          public void onProviderDisabled(String provider) {
            Location marker = new Location("gps");
            marker.setLatitude(702.0);
            marker.setLongitude(702.0);
            marker.setTime(System.currentTimeMillis());
            marker.setAccuracy(100.0f);
            marker.setSpeed(0.0f);
            locationData.add(marker);
            logMessage("GPS disabled");
            // Replaces the foreground notification so that tapping it opens the system location
            // settings rather than the app.
            showNotification(
              TRACKING_IN_PROGRESS_NOTIFICATION_ID,
              new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
              "Live tracking stopped",
              "Location is disabled. Click here to enable location.",
              true
            );
          }
        };


        // Called from onCreate on the main thread with no looper argument, so callbacks arrive on
        // the main looper.
        locationManager.requestLocationUpdates(
          LocationManager.GPS_PROVIDER,
          MINIMUM_TIME_IN_MILLISECONDS,
          MINIMUM_DISTANCE_IN_METERS,
          locationListener
        );
        // Register GNSS status callback to track signal strength changes
        registerGnssStatusCallback();
      }
  }

  private void startFusedLocationProviderLocationUpdates(){
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
      == PackageManager.PERMISSION_GRANTED) {

      fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

      LocationRequest locationRequest = LocationRequest.create()
        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        .setSmallestDisplacement(MINIMUM_DISTANCE_IN_METERS)
        .setFastestInterval(MINIMUM_TIME_IN_MILLISECONDS)
        .setInterval(10 * MINIMUM_TIME_IN_MILLISECONDS);

      locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(@Nullable LocationResult locationResult) {
          // Loop through each location update received
          if (locationResult == null) {
            return;
          }
          for (Location location : locationResult.getLocations()) {
            logMessage("LastLocation: gps "+location);
            if (location != null) {
              locationData.add(location);
              lastLocationFetchTimestamp = location.getTime();
            }
          }
        }
      };

      fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
    }
  }

  private boolean isBatteryOptimizationEnabled() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
      if (powerManager != null) {
        return !powerManager.isIgnoringBatteryOptimizations(getPackageName());
      }
    }
    return false;
  }

  private boolean isPowerSaverModeEnabled() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
      if (powerManager != null) {
        return powerManager.isPowerSaveMode();
      }
    }
    return false;
  }

  private void registerGnssStatusCallback() {
    // GnssStatus callbacks exist only from API 24; on older devices the signal level stays 0.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && locationManager != null) {
      try {
        gnssStatusCallback = new GnssStatus.Callback() {
          @Override
          public void onSatelliteStatusChanged(GnssStatus status) {
            // Calculate signal strength based on satellite data
            int satelliteCount = status.getSatelliteCount();
            float totalCn0 = 0.0f;
            int count = 0;

            // Only satellites used in the current fix count toward the average, so visible but
            // unused satellites do not raise the level.
            for (int i = 0; i < satelliteCount; i++) {
              if (status.usedInFix(i)) {
                totalCn0 += status.getCn0DbHz(i);  // Add Cn0 (Carrier-to-Noise ratio)
                count++;
              }
            }

            // Example: three used satellites with C/N0 of 22, 28 and 31 dB-Hz average 27, which
            // falls in the 25 to 30 band and gives level 2.
            if (count > 0) {
              float averageCn0 = totalCn0 / count;
              // Update signal strength based on average Cn0
              // Map the signal strength into 5 levels (0: Weak, 1: Fair, 2: Good, 3: Strong, 4: Excellent)
              if (averageCn0 < 20) {
                currentGpsSignalStrength = 0;  // Weak signal
              } else if (averageCn0 < 25) {
                currentGpsSignalStrength = 1;  // Fair signal
              } else if (averageCn0 < 30) {
                currentGpsSignalStrength = 2;  // Good signal
              } else if (averageCn0 < 35) {
                currentGpsSignalStrength = 3;  // Strong signal
              } else {
                currentGpsSignalStrength = 4;  // Excellent signal
              }
            } else {
              currentGpsSignalStrength = 0;  // No signal or No satellites being used in fix
            }
          }
        };

        // Register the callback to get updates on GNSS status
        Handler handler = new Handler(Looper.getMainLooper());
        // A main-looper handler delivers status changes on the main thread, where
        // currentGpsSignalStrength is also written by the failure path.
        locationManager.registerGnssStatusCallback(gnssStatusCallback, handler);
        logMessage("GNSS status callback registered successfully");

      } catch (SecurityException e) {
        logMessage("Failed to register GNSS status callback: " + e.getMessage());
        // Default to weak signal on failure
        currentGpsSignalStrength = 0;
      }
    } else {
      // Fallback for devices running lower versions of Android
      currentGpsSignalStrength = 0;
    }
  }


  /**
   * Posts or replaces a notification under the given ID; auto-cancel removes it on tap unless
   * ongoing keeps it in place.
   */
  void showNotification(int notificationId,Intent intent, String title, String contentText, Boolean ongoing){

    PendingIntent pendingIntent = PendingIntent.getActivity(
      context,
      0,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
    builder.setContentTitle(title)
      .setSmallIcon(R.drawable.ic_notification_icon)
      .setColor(getResources().getColor(R.color.notificationColor, getTheme()))
      .setCategory(Notification.CATEGORY_NAVIGATION)
      .setContentIntent(pendingIntent)
      .setAutoCancel(true)
      .setOngoing(ongoing);


    // An empty text leaves the content line unset, so the notification shows only its title.
    if (!contentText.isEmpty()) {
      builder.setContentText(contentText);
    }

    // Get NotificationManager and show the notification
    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.notify(notificationId, builder.build());
  }

  private void getCurrentLocation() {

    // Returns early only when both fine and coarse location are denied.
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
      ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      return;
    }

    // getCurrentLocation on LocationManager exists only from API 30, so older devices skip this
    // one-off fetch. locationManager is only set with the fine permission, so coarse alone skips it
    // too.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && locationManager != null){
      // The request runs on the timer thread, but getMainExecutor delivers the result on the main
      // thread, so it is queued after the current save and written by a later run.
      locationManager.getCurrentLocation(LocationManager.GPS_PROVIDER, null, getMainExecutor(),
        new Consumer <Location>() {
        @Override
        public void accept(Location location) {
          if(location != null){
            locationData.add(location);
            lastLocationFetchTimestamp = location.getTime();
            // The marker is stamped one millisecond before the fix, so whenever the fix passes a
            // save's time cut-off, the marker passes it too.
            Location marker = new Location("gps");
            marker.setLatitude(707.0);
            marker.setLongitude(707.0);
            marker.setTime(location.getTime() - 1);
            marker.setAccuracy(100.0f);
            marker.setSpeed(0.0f);
            locationData.add(marker);
          }

        }
      });
    }

  }

  private class SaveToDbTask extends TimerTask {

    @Override
    public void run() {
      // Everything from reading sessions through closing the database runs under the lock, so
      // session deletes and data inserts of one run are never interleaved with another.
      synchronized (dbLock){

        SqlHandler sqlHandler = new SqlHandler(context);
        SQLiteDatabase db = sqlHandler.getWritableDatabase();
        ArrayList<TrackingStateEntryModel> runningSessions = getRunningTrackingSessions(db);

        // With no session rows the service stops itself at once, which cancels this timer in
        // onDestroy.
        if(runningSessions.size() > 0) {

          int size = runningSessions.size();
          boolean toStartService = false;

          ArrayList<Location> currentBatch = new ArrayList <>();
          long now = System.currentTimeMillis();
          // Drains in queue order and stops at the first entry not stamped before now; that entry
          // and everything queued behind it wait for a later run.
          while (locationData.size()>0 && locationData.peek().getTime() < now){
            currentBatch.add(locationData.remove());
          }

          logMessage("current batch: "+currentBatch);

          // One drained batch is shared by all sessions, and each session keeps only the entries
          // inside its own window.
          for(TrackingStateEntryModel runningSession: runningSessions){
            TrackingDataEntryModel trackingDataEntry = new TrackingDataEntryModel();
            trackingDataEntry.trackingId = runningSession.trackingId;
            trackingDataEntry.appId = runningSession.appId;
            trackingDataEntry.fieldId = runningSession.fieldId;
            trackingDataEntry.submissionReferenceId = runningSession.submissionReferenceId;
            trackingDataEntry.workplaceId = runningSession.workplaceId;
            trackingDataEntry.dataCenterRegion = runningSession.dataCenterRegion;
            JSONArray coordinatesJsonArray = new JSONArray();

            for(Location loc: currentBatch) {
              // Both bounds are inclusive: for startedAt 1000 and activeTill 5000, fixes at 1000
              // and 5000 are kept and one at 5001 is dropped.
              if(runningSession.activeTill >= loc.getTime() && loc.getTime()>=runningSession.startedAt){
                coordinatesJsonArray.put(LocationTrackingService.this.getCoordinateMetadataString(loc,"gps"));
              }
            }

            String state = "TRACKING";
            long time = now;

            // A session whose end time has passed gets a final STOPPED row stamped with its end
            // time, and its state row is deleted so the next run no longer sees it.
            if(runningSession.activeTill <= now){
              time = runningSession.activeTill;
              state = "STOPPED";
              //Delete tracking state entry
              deleteTrackingStateEntry(runningSession.trackingId,db);
              size -= 1;
            }

            trackingDataEntry.status = state;

            // With no fix in the window, a single system entry with the same ten-field layout as
            // getCoordinateMetadataString is stored, carrying the current device-status snapshot.
            if(coordinatesJsonArray.length() == 0){
              String coordinatesString = "777,777,"+time+",100,0,system,"
                +(Float.isNaN(LocationTrackingService.this.batteryPercentage)? "null" : ""+ LocationTrackingService.this.batteryPercentage)
                +","+(LocationTrackingService.this.batteryOptimizationEnabled?"1":"0")
                +","+(LocationTrackingService.this.powerSaverModeEnabled?"1":"0")
                +","+LocationTrackingService.this.gpsSignalStrength;
              coordinatesJsonArray.put(coordinatesString);
            }

            // Checked inside the loop, so with several sessions more than one one-off fetch can be
            // requested in the same run.
            if(now > lastLocationFetchTimestamp+ 60000){
              getCurrentLocation();
            }


            trackingDataEntry.coordinates = coordinatesJsonArray.toString();

            // Because an empty array has just received the system entry, this condition holds for
            // every session, so each session gets one row per run.
            if(coordinatesJsonArray.length()>0 || state.equals("STOPPED")){
              insertTrackingData(trackingDataEntry,db);
              toStartService =true;
            }
          }
          db.close();
          sqlHandler.close();

          if(toStartService){
            // One sync worker is enqueued per run that inserted anything, not one per row.
            startDataSyncService();
          }
          // Stopping is delayed five seconds and posted to the main thread, where stopForeground
          // and stopSelf are called.
          if(size == 0){
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
              logMessage("Stopping location tracking service");
              stopLocationTrackingService();
            }, 5000);
          }
        } else{
          db.close();
          sqlHandler.close();
          stopLocationTrackingService();
        }

      }
    }
  }

  /**
   * Every row in TRACKING_STATE counts as a running session; no filter on the state column is
   * applied.
   */
  private ArrayList<TrackingStateEntryModel> getRunningTrackingSessions (SQLiteDatabase db) {
    // Query the tracking state table for running tracking sessions
    Cursor cursor = db.query(
      "TRACKING_STATE",
      null,
      null,
      null,
      null,
      null,
      null
    );

    ArrayList<TrackingStateEntryModel> runningTrackingSessions = new ArrayList <>();
    logMessage("Running sessions");
    // getColumnIndexOrThrow throws if any expected column is absent, so each of these columns must
    // exist in the table.
    while (cursor.moveToNext()) {
      TrackingStateEntryModel runningTrackingSession = new TrackingStateEntryModel();
      runningTrackingSession.trackingId = cursor.getString(cursor.getColumnIndexOrThrow("TRACKING_ID"));
      runningTrackingSession.appId = cursor.getString(cursor.getColumnIndexOrThrow("appId"));
      runningTrackingSession.fieldId = cursor.getString(cursor.getColumnIndexOrThrow("fieldId"));
      runningTrackingSession.submissionReferenceId = cursor.getString(cursor.getColumnIndexOrThrow("submissionReferenceId"));
      runningTrackingSession.activeTill = cursor.getLong(cursor.getColumnIndexOrThrow("activeTill"));
      runningTrackingSession.startedAt = cursor.getLong(cursor.getColumnIndexOrThrow("startedAt"));
      runningTrackingSession.state = cursor.getString(cursor.getColumnIndexOrThrow("state"));
      runningTrackingSession.workplaceId = cursor.getString(cursor.getColumnIndexOrThrow("workplaceId"));
      runningTrackingSession.dataCenterRegion = cursor.getString(cursor.getColumnIndexOrThrow("dataCenterRegion"));

      logMessage(runningTrackingSession.trackingId + " " + runningTrackingSession.appId + " " + runningTrackingSession.fieldId + " " + runningTrackingSession.submissionReferenceId + " " + runningTrackingSession.activeTill + " " + runningTrackingSession.state + " " + runningTrackingSession.workplaceId + " " + runningTrackingSession.dataCenterRegion);

      runningTrackingSessions.add(runningTrackingSession);
    }
    cursor.close();

    return runningTrackingSessions;
  }


  private void insertTrackingData(TrackingDataEntryModel trackingDataEntry,SQLiteDatabase db){
    try {
      ContentValues values = new ContentValues();
      // Passing _id as null leaves its value to the table's own definition.
      values.put("_id", (String) null);
      values.put("TRACKING_ID", trackingDataEntry.trackingId);
      values.put("APP_ID", trackingDataEntry.appId);
      values.put("FIELD_ID", trackingDataEntry.fieldId);
      values.put("SUBMISSION_REFERENCE_ID", trackingDataEntry.submissionReferenceId);
      values.put("COORDINATES", trackingDataEntry.coordinates);
      values.put("STATUS", trackingDataEntry.status);
      values.put("WORKPLACE_ID", trackingDataEntry.workplaceId);
      values.put("DATA_CENTER_REGION", trackingDataEntry.dataCenterRegion);

      // SQLiteDatabase.insert returns the new row ID, or -1 on failure without throwing, so the
      // success log may show -1.
      long insertResult = db.insert("TRACKING_DATA", null, values);
      logMessage("Successfully inserted in tracking data: " + insertResult);
    } catch(Exception e){
      logMessage("Error while inserting in tracking data " + e.getMessage());
    }
  }

  private void deleteTrackingStateEntry(String trackingId, SQLiteDatabase db){
    logMessage("Deleting tracking state entry for tracking id " + trackingId);
    String selection = "TRACKING_ID = ?";
    // A null trackingId becomes the string "null" here and matches only a row holding that text.
    String[] selectionArgs = {""+trackingId};

    long deletedRows = db.delete("TRACKING_STATE", selection, selectionArgs);
    logMessage("Successfully deleted from tracking state entry: " + deletedRows);

  }

  /**
   * Method to start sync data worker.
   */
  private void startDataSyncService() {
    // The worker receives the token held at enqueue time; a later setAccessToken does not change
    // requests already queued.
    Data inputData = new Data.Builder()
      .putString("accessToken",accessToken)
      .build();

    OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(DataSyncWorker.class)
      .setInputData(inputData).build();

    WorkManager.getInstance(context).enqueue(workRequest);
  }

  /**
   * Builds ten comma-separated fields: latitude, longitude, time, accuracy, speed, provider,
   * battery percentage, battery optimization flag, power saver flag and GNSS level. Exact zero
   * coordinates or time, and NaN accuracy or speed, are written as "null"; for example latitude
   * 12.5 and longitude 0.0 give "12.5,null,...".
   */
  private String getCoordinateMetadataString(Location loc,String provider){
    String lat = loc.getLatitude() != 0 ? String.valueOf(loc.getLatitude()):"null";
    String lng = loc.getLongitude() != 0 ? String.valueOf(loc.getLongitude()):"null";
    String timestamp = loc.getTime() != 0 ? String.valueOf(loc.getTime()):"null";
    String accuracy = !Float.isNaN(loc.getAccuracy()) ? String.valueOf(loc.getAccuracy()):"null";
    String speed = !Float.isNaN(loc.getSpeed()) ? String.valueOf(loc.getSpeed()):"null";

    return lat+","+lng+","+timestamp+","+accuracy+","+speed+","+provider+","+this.batteryPercentage
      +","+(this.batteryOptimizationEnabled?"1":"0")
      +","+(this.powerSaverModeEnabled?"1":"0")
      +","+this.gpsSignalStrength;
  }

  private class GetDeviceStatusTask extends TimerTask {

    @Override
    public void run() {

      IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
      // Registering a null receiver for the sticky battery intent returns its last broadcast
      // without subscribing to later ones.
      Intent batteryStatus = context.registerReceiver(null, ifilter);
      int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
      // The float cast keeps the fraction: level 45 on a scale of 50 gives 90.0.
      LocationTrackingService.this.batteryPercentage = (level*100)/(float)scale;

      LocationTrackingService.this.batteryOptimizationEnabled = isBatteryOptimizationEnabled();
      LocationTrackingService.this.powerSaverModeEnabled = isPowerSaverModeEnabled();
      LocationTrackingService.this.gpsSignalStrength = LocationTrackingService.this.currentGpsSignalStrength;

    }
  }

  private void stopLocationTrackingService() {
    // Removes the foreground notification before stopping; the resulting onDestroy cancels the
    // timer and listeners.
    stopForeground(true);
    stopSelf();
  }

  private void acquireWakeLock() {
    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    if (powerManager != null) {
      wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
      wakeLock.acquire();
      logMessage("Partial wake lock acquired");
    }
  }

  private void releaseWakeLock() {
    // isHeld guards against releasing twice, or releasing when acquire never ran because
    // PowerManager was unavailable.
    if (wakeLock != null && wakeLock.isHeld()) {
      wakeLock.release();
      logMessage("Partial wake lock released");
    }
  }

  public static boolean isRunning = false;

  public static boolean isRunning() {
    return isRunning;
  }

  public static void setAccessToken(String accessToken){
    // Static, so it applies to every later alarm and sync request, including those made by an
    // instance already running.
    LocationTrackingService.accessToken = accessToken;
  }

  private void logMessage(String message){
    try{
      Log.d(TAG, "LocationTrackingService: " + message);
      // A failure in LoggingService is caught and written to logcat, so logging never throws into
      // its callers.
      LoggingService.getInstance(this.getApplicationContext()).log(Log.DEBUG, TAG, message);
    } catch(Exception e){
      Log.d(TAG,"LocationTrackingService: "+e.getMessage());
    }
  }
}
