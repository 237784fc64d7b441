/*
 * Package-private schema for per-file upload metadata: the table name, the column names and a
 * create-if-absent statement. Its columns match the fields of FileUploadMetaModel.
 */
package com.norbevan.offlineservices;

import android.provider.BaseColumns;

class FileUploadMetaContract {
    private FileUploadMetaContract() {
    }

    static class FileUploadMetaEntry implements BaseColumns {

        static final String TABLE_NAME = "FILE_UPLOAD_META";

        static final String COLUMN_FILE_NAME = "FILE_NAME";

        static final String COLUMN_FILE_TYPE = "FILE_TYPE";

        static final String COLUMN_USER_ID = "USER_ID";

        static final String COLUMN_UPLOAD_ID = "UPLOAD_ID";

        static final String COLUMN_DATA_CENTER_REGION = "DATA_CENTER_REGION";

        static final String COLUMN_WORKPLACE_ID = "WORKPLACE_ID";

        static final String COLUMN_UPLOAD_SEQUENCE = "UPLOAD_SEQUENCE";

        static final String COLUMN_UPLOAD_ATTEMPTS = "UPLOAD_ATTEMPTS";

    }

    /**
     * _ID is INTEGER PRIMARY KEY without AUTOINCREMENT, so it is an alias for SQLite's rowid and a
     * deleted row's id may be reused. FILE_NAME is UNIQUE, which allows one metadata row per file
     * name. UPLOAD_SEQUENCE has TEXT affinity while the model keeps it as an int, so numbers
     * written to it are stored as text.
     */
    static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + FileUploadMetaEntry.TABLE_NAME + "(" +
            BaseColumns._ID + " INTEGER PRIMARY KEY,"+
            FileUploadMetaEntry.COLUMN_FILE_NAME + " TEXT UNIQUE,"+
            FileUploadMetaEntry.COLUMN_USER_ID + " TEXT,"+
            FileUploadMetaEntry.COLUMN_UPLOAD_ID + " TEXT,"+
            FileUploadMetaEntry.COLUMN_UPLOAD_SEQUENCE + " TEXT,"+
            FileUploadMetaEntry.COLUMN_FILE_TYPE + " TEXT,"+
            FileUploadMetaEntry.COLUMN_WORKPLACE_ID + " TEXT,"+
            FileUploadMetaEntry.COLUMN_DATA_CENTER_REGION + " TEXT,"+

            FileUploadMetaEntry.COLUMN_UPLOAD_ATTEMPTS + " INTEGER)";

}
