/*
 * Holds the table and column names for offline submissions and the create statement that
 * SqlHandler runs when it builds a new database.
 */
package com.norbevan.offlineservices;

import android.provider.BaseColumns;

class OfflineSubmissionContract {
    /**
     * Every name comes from the nested entry class, so renaming a constant there also changes the
     * ALTER TABLE steps in SqlHandler.onUpgrade that use it.
     */
    static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " +
            OfflineSubmissionContract.OfflineSubmissionEntry.TABLE_NAME + "(" +
            OfflineSubmissionContract.OfflineSubmissionEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            OfflineSubmissionContract.OfflineSubmissionEntry.COLUMN_PAYLOAD + " TEXT," +
            OfflineSubmissionContract.OfflineSubmissionEntry.NUMBER_OF_ATTEMPTS + " INTEGER," +
            OfflineSubmissionContract.OfflineSubmissionEntry.META_DATA +
            ")";

    private OfflineSubmissionContract() {
    }

    /**
     * _ID is inherited from BaseColumns and becomes the autoincrement key.
     */
    static class OfflineSubmissionEntry implements BaseColumns {
        static final String TABLE_NAME = "OFFLINE_SUBMISSIONS";
        static final String COLUMN_PAYLOAD = "PAYLOAD";
        static final String NUMBER_OF_ATTEMPTS = "NUMBER_OF_ATTEMPTS";
        static final String META_DATA = "META_DATA";
    }
}
