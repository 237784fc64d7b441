/*
 * Table and column names for tracking sessions that failed to upload, with the SQL that creates
 * the table only if it is absent.
 */
package com.norbevan.offlineservices;

import android.provider.BaseColumns;

public class FailedTrackingSessionsContract {
    private FailedTrackingSessionsContract() {
    }

    /* Table definition */
    static class FailedTrackingSessionsEntry implements BaseColumns {
        static final String TABLE_NAME = "FAILED_TRACKING_SESSIONS";

        static final String COLUMN_TRACKING_ID = "TRACKING_ID";

        static final String COLUMN_UPLOAD_ATTEMPTS = "UPLOAD_ATTEMPTS";

    }

    /**
     * TRACKING_ID is UNIQUE, so a second insert with the same id fails unless the insert names a
     * conflict strategy. UPLOAD_ATTEMPTS holds an integer count for each session.
     */
    static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + FailedTrackingSessionsEntry.TABLE_NAME + "(" +
            BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"+
            FailedTrackingSessionsEntry.COLUMN_TRACKING_ID + " TEXT UNIQUE,"+
            FailedTrackingSessionsEntry.COLUMN_UPLOAD_ATTEMPTS + " INTEGER)";

}
