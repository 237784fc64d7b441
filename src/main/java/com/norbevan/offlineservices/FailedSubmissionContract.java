/*
 * Table and column names for failed submissions, plus SQL that creates the table only if it is
 * absent.
 */
package com.norbevan.offlineservices;

import android.provider.BaseColumns;

public class FailedSubmissionContract {
    private FailedSubmissionContract() {
    }

    /* Table definition */
    static class FailedSubmissionEntry implements BaseColumns {
        static final String TABLE_NAME = "FAILED_SUBMISSIONS";

        static final String COLUMN_PAYLOAD = "PAYLOAD";

        static final String META_DATA = "META_DATA";


    }

    /**
     * META_DATA has no declared type, so SQLite stores its values as given. AUTOINCREMENT stops
     * the _ID values of deleted rows from being reused.
     */
    static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + FailedSubmissionEntry.TABLE_NAME + "(" +
            BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"+
            FailedSubmissionEntry.COLUMN_PAYLOAD + " TEXT,"+
            FailedSubmissionEntry.META_DATA + ")";

}
