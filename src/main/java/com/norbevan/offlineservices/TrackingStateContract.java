/*
 * Names the TRACKING_STATE table and its columns and builds its create statement. SqlHandler runs
 * that statement for new databases and uses these names for ALTER TABLE in its migrations.
 */
package com.norbevan.offlineservices;

import android.provider.BaseColumns;

class TrackingStateContract {
    /**
     * Because TRACKING_ID is UNIQUE, SQLite rejects a second row with the same tracking id unless
     * the insert resolves the conflict. activeTill and startedAt are INTEGER so that they can hold
     * the long values used in TrackingStateEntryModel.
     */
    static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " +
            TrackingStateEntry.TABLE_NAME + "(" +
            TrackingStateEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            TrackingStateEntry.COLUMN_TRACKING_ID + " TEXT UNIQUE," +
            TrackingStateEntry.COLUMN_APP_ID + " TEXT," +
            TrackingStateEntry.COLUMN_STATE + " TEXT," +
            TrackingStateEntry.COLUMN_FIELD_ID + " TEXT," +
            TrackingStateEntry.COLUMN_SUBMISSION_REFERENCE_ID + " TEXT," +
            TrackingStateEntry.COLUMN_ACTIVE_TILL + " INTEGER," +
            TrackingStateEntry.COLUMN_STARTED_AT + " INTEGER," +
            TrackingStateEntry.COLUMN_WORKPLACE_ID + " TEXT," +
            TrackingStateEntry.COLUMN_DATA_CENTER_REGION + " TEXT" +
            ")";

    private TrackingStateContract() {
    }

    /**
     * Only the table name and the tracking id column are upper case. The other columns are camel
     * case, which still matches because SQLite compares column names without regard to case.
     */
    static class TrackingStateEntry implements BaseColumns {
        static final String TABLE_NAME = "TRACKING_STATE";
        static final String COLUMN_TRACKING_ID = "TRACKING_ID";
        static final String COLUMN_APP_ID = "appId";
        static final String COLUMN_STATE = "state";
        static final String COLUMN_FIELD_ID = "fieldId";
        static final String COLUMN_SUBMISSION_REFERENCE_ID = "submissionReferenceId";
        static final String COLUMN_ACTIVE_TILL = "activeTill";
        static final String COLUMN_STARTED_AT = "startedAt";
        static final String COLUMN_WORKPLACE_ID = "workplaceId";
        static final String COLUMN_DATA_CENTER_REGION = "dataCenterRegion";
    }
}
