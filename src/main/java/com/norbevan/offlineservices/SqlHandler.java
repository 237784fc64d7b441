/*
 * Opens the app's SQLite database through SQLiteOpenHelper. On first creation it builds all six
 * tables from the contract classes, and when the stored version changes it steps the old schema
 * forward. onCreate catches and only logs any failure, while onUpgrade logs and then rethrows.
 * Downgrades reuse the upgrade path, which makes no changes for any stored version outside 1 to 4.
 * Every message goes both to logcat and to LoggingService.
 */
package com.norbevan.offlineservices;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Owns the schema of Norbevan.db: every table is created here and migrated in onUpgrade.
 */
public class SqlHandler extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 5;
    private static final String DATABASE_NAME = "Norbevan.db";
    private static final String TAG = "IONIC_PLUGIN";

    /**
     * Kept so that logMessage can reach LoggingService.getInstance.
     */
    Context context;

    /**
     * Nothing is created here: SQLiteOpenHelper runs onCreate or onUpgrade only when the database
     * is first opened.
     */
    SqlHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Runs only for a database that has no version yet. A failing statement skips the statements
     * after it, and the exception is logged rather than thrown.
     */
    public void onCreate(SQLiteDatabase db) {
        try {
            logMessage("On db create");
            db.execSQL(FileUploadMetaContract.SQL_CREATE_TABLE);
            db.execSQL(OfflineSubmissionContract.SQL_CREATE_TABLE);
            db.execSQL(FailedSubmissionContract.SQL_CREATE_TABLE);
            db.execSQL(TrackingDataContract.SQL_CREATE_TABLE);
            db.execSQL(TrackingStateContract.SQL_CREATE_TABLE);
            db.execSQL(FailedTrackingSessionsContract.SQL_CREATE_TABLE);
        } catch (Exception e) {
            logMessage(e.getMessage());
        }
    }

    /**
     * Example: a stored version of 2 enters at case 2 and adds six tracking columns. It falls into
     * case 3 and creates the failed tracking sessions table, breaks at case 4, and then runs the
     * version 5 column additions below the switch.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            logMessage("On db upgrade from " + oldVersion + " to " + newVersion);
            // Each older version falls through the remaining migration steps
            switch (oldVersion) {
                // Version 1 to 2: the submission table gains its attempt and metadata columns, and
                // the failed submission and tracking data tables are created.
                case 1:
                    db.execSQL("ALTER TABLE " + OfflineSubmissionContract.OfflineSubmissionEntry.TABLE_NAME + " ADD COLUMN " + OfflineSubmissionContract.OfflineSubmissionEntry.NUMBER_OF_ATTEMPTS + " INTEGER");
                    db.execSQL("ALTER TABLE " + OfflineSubmissionContract.OfflineSubmissionEntry.TABLE_NAME + " ADD COLUMN " + OfflineSubmissionContract.OfflineSubmissionEntry.META_DATA + " TEXT");
                    db.execSQL(FailedSubmissionContract.SQL_CREATE_TABLE);
                    // TRACKING_DATA as version 2 made it; the steps below add the other columns.
                    db.execSQL("CREATE TABLE IF NOT EXISTS TRACKING_DATA(_id INTEGER PRIMARY KEY AUTOINCREMENT,TRACKING_ID TEXT,COORDINATES TEXT,STATUS TEXT)");
                // Version 2 to 3: tracking state gains start time, field and submission reference
                // columns, and tracking data gains app, field and submission reference columns.
                case 2:
                    db.execSQL("ALTER TABLE " + TrackingStateContract.TrackingStateEntry.TABLE_NAME + " ADD COLUMN " + TrackingStateContract.TrackingStateEntry.COLUMN_STARTED_AT + " INTEGER");
                    db.execSQL("ALTER TABLE " + TrackingStateContract.TrackingStateEntry.TABLE_NAME + " ADD COLUMN " + TrackingStateContract.TrackingStateEntry.COLUMN_FIELD_ID + " TEXT");
                    db.execSQL("ALTER TABLE " + TrackingStateContract.TrackingStateEntry.TABLE_NAME + " ADD COLUMN " + TrackingStateContract.TrackingStateEntry.COLUMN_SUBMISSION_REFERENCE_ID + " TEXT");
                    db.execSQL("ALTER TABLE " + TrackingDataContract.TrackingDataEntry.TABLE_NAME + " ADD COLUMN " + TrackingDataContract.TrackingDataEntry.COLUMN_APP_ID + " TEXT");
                    db.execSQL("ALTER TABLE " + TrackingDataContract.TrackingDataEntry.TABLE_NAME + " ADD COLUMN " + TrackingDataContract.TrackingDataEntry.COLUMN_FIELD_ID + " TEXT");
                    db.execSQL("ALTER TABLE " + TrackingDataContract.TrackingDataEntry.TABLE_NAME + " ADD COLUMN " + TrackingDataContract.TrackingDataEntry.COLUMN_SUBMISSION_REFERENCE_ID + " TEXT");
                // Version 3 to 4 only adds the failed tracking sessions table.
                case 3:
                    db.execSQL(FailedTrackingSessionsContract.SQL_CREATE_TABLE);
                // A version 4 database starts here. Every older version falls through to this case
                // and leaves the switch for the shared version 5 steps.
                case 4:
                    break;
                // Any other stored version, including one newer than 5 on a downgrade, returns
                // here and also skips the steps after the switch.
                default:
                    return;
            }
            // Version 4 to 5: workplace and data center region columns are added to file upload
            // meta, tracking state and tracking data.
            db.execSQL("ALTER TABLE FILE_UPLOAD_META ADD COLUMN WORKPLACE_ID TEXT");
            db.execSQL("ALTER TABLE FILE_UPLOAD_META ADD COLUMN DATA_CENTER_REGION TEXT");
            db.execSQL("ALTER TABLE " + TrackingStateContract.TrackingStateEntry.TABLE_NAME + " ADD COLUMN " + TrackingStateContract.TrackingStateEntry.COLUMN_WORKPLACE_ID + " TEXT");
            db.execSQL("ALTER TABLE " + TrackingStateContract.TrackingStateEntry.TABLE_NAME + " ADD COLUMN " + TrackingStateContract.TrackingStateEntry.COLUMN_DATA_CENTER_REGION + " TEXT");
            db.execSQL("ALTER TABLE " + TrackingDataContract.TrackingDataEntry.TABLE_NAME + " ADD COLUMN " + TrackingDataContract.TrackingDataEntry.COLUMN_WORKPLACE_ID + " TEXT");
            db.execSQL("ALTER TABLE " + TrackingDataContract.TrackingDataEntry.TABLE_NAME + " ADD COLUMN " + TrackingDataContract.TrackingDataEntry.COLUMN_DATA_CENTER_REGION + " TEXT");
        } catch (Exception e) {
            logMessage(e.getMessage());
            // Rethrown, so the open fails and rolls the whole upgrade back to the old version.
            throw e;
        }
    }

    /**
     * Overriding this stops SQLiteOpenHelper from throwing on a downgrade. A stored version above
     * 5 reaches the default case in onUpgrade, so the schema stays as it is while the helper
     * records the lower version.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Writes to logcat first and then to LoggingService. If the service fails, the exception is
     * caught and its message goes to logcat, so logging cannot break a schema step.
     */
    private void logMessage(String message) {
        try {
            Log.d(TAG, "SqlHandler: " + message);
            LoggingService loggingService = LoggingService.getInstance(this.context);
            loggingService.log(Log.DEBUG, TAG, message);
        } catch (Exception e) {
            Log.d(TAG, "SqlHandler: " + e.getMessage());
        }
    }

}
