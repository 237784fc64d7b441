/*
 * Names the TRACKING_DATA table and its columns, and builds the create statement from them.
 * SqlHandler runs this statement in onCreate and reuses the names in its migrations.
 */
package com.norbevan.offlineservices;

import android.provider.BaseColumns;

/**
 * Column layout of TRACKING_DATA. This create statement already holds every column that onUpgrade
 * adds, so it is for new installs; the version 1 migration creates the version 2 layout instead.
 */
class TrackingDataContract {
    /**
     * A database migrated from version 1 has the same columns but in a different order: app, field
     * and submission reference come after status. Readers should therefore look columns up by
     * name, not by position.
     */
    static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " +
            TrackingDataEntry.TABLE_NAME + "(" +
            TrackingDataEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            TrackingDataEntry.COLUMN_TRACKING_ID + " TEXT," +
            TrackingDataEntry.COLUMN_APP_ID + " TEXT," +
            TrackingDataEntry.COLUMN_FIELD_ID + " TEXT," +
            TrackingDataEntry.COLUMN_SUBMISSION_REFERENCE_ID + " TEXT," +
            TrackingDataEntry.COLUMN_COORDINATES + " TEXT," +
            TrackingDataEntry.COLUMN_STATUS + " TEXT," +
            TrackingDataEntry.COLUMN_WORKPLACE_ID + " TEXT," +
            TrackingDataEntry.COLUMN_DATA_CENTER_REGION + " TEXT" +
            ")";

    private TrackingDataContract() {
    }

    /**
     * TRACKING_ID, COORDINATES and STATUS must stay equal to the literal names in the version 1
     * create statement in SqlHandler.
     */
    static class TrackingDataEntry implements BaseColumns {
        static final String TABLE_NAME = "TRACKING_DATA";
        static final String COLUMN_TRACKING_ID = "TRACKING_ID";
        static final String COLUMN_APP_ID = "APP_ID";
        static final String COLUMN_FIELD_ID = "FIELD_ID";
        static final String COLUMN_SUBMISSION_REFERENCE_ID = "SUBMISSION_REFERENCE_ID";
        static final String COLUMN_COORDINATES = "COORDINATES";
        static final String COLUMN_STATUS = "STATUS";
        static final String COLUMN_WORKPLACE_ID = "WORKPLACE_ID";
        static final String COLUMN_DATA_CENTER_REGION = "DATA_CENTER_REGION";
    }
}
