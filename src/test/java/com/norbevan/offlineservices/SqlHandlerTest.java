package com.norbevan.offlineservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class SqlHandlerTest {

    /**
     * Only these tables are compared; a table not listed here is never checked.
     */
    private static final String[] TABLES = {"FILE_UPLOAD_META", "OFFLINE_SUBMISSIONS", "FAILED_SUBMISSIONS",
            "TRACKING_DATA", "TRACKING_STATE", "FAILED_TRACKING_SESSIONS"};

    @Test
    public void firstOpenCreatesVersionFiveWithAllTables() {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new SqlHandler(app).getWritableDatabase();
        assertEquals(5, db.getVersion());
        for (Map.Entry<String, TreeSet<String>> table : columns(db).entrySet()) {
            assertTrue(table.getKey(), table.getValue().size() > 1);
        }
        db.close();
    }

    @Test
    public void versionOneAndTwoDatabasesAreUpgradedToTheCurrentColumns() {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase fresh = new SqlHandler(app).getWritableDatabase();
        Map<String, TreeSet<String>> current = columns(fresh);
        fresh.close();

        // The tables of each old version: what the migration steps from it on add is not there yet.
        String[] versionOne = {
                "CREATE TABLE FILE_UPLOAD_META(_id INTEGER PRIMARY KEY,FILE_NAME TEXT UNIQUE,USER_ID TEXT,UPLOAD_ID TEXT,UPLOAD_SEQUENCE TEXT,FILE_TYPE TEXT,UPLOAD_ATTEMPTS INTEGER)",
                "CREATE TABLE OFFLINE_SUBMISSIONS(_id INTEGER PRIMARY KEY AUTOINCREMENT,PAYLOAD TEXT)",
                "CREATE TABLE TRACKING_STATE(_id INTEGER PRIMARY KEY AUTOINCREMENT,TRACKING_ID TEXT UNIQUE,appId TEXT,state TEXT,activeTill INTEGER)"};
        String[] versionTwo = {versionOne[0],
                "CREATE TABLE OFFLINE_SUBMISSIONS(_id INTEGER PRIMARY KEY AUTOINCREMENT,PAYLOAD TEXT,NUMBER_OF_ATTEMPTS INTEGER,META_DATA TEXT)",
                "CREATE TABLE FAILED_SUBMISSIONS(_id INTEGER PRIMARY KEY AUTOINCREMENT,PAYLOAD TEXT,META_DATA)",
                "CREATE TABLE TRACKING_DATA(_id INTEGER PRIMARY KEY AUTOINCREMENT,TRACKING_ID TEXT,COORDINATES TEXT,STATUS TEXT)",
                versionOne[2]};
        String[][] versions = {versionOne, versionTwo};
        // Each pass deletes the file first, so deleteDatabase returning true also proves the
        // previous open created it. The old schema is written with plain SQLiteDatabase and
        // setVersion, so the SqlHandler that opens it next sees an older version and upgrades from
        // there.
        for (int version = 1; version <= versions.length; version++) {
            assertTrue(app.deleteDatabase("Norbevan.db"));
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("Norbevan.db"), null);
            for (String create : versions[version - 1]) {
                old.execSQL(create);
            }
            // The row sets only four columns, so columns added later hold only what the upgrade
            // gives them; dataCenterRegion must come out NULL.
            old.execSQL("INSERT INTO TRACKING_STATE(TRACKING_ID,appId,state,activeTill) VALUES('t1','a1','TRACKING',1)");
            old.setVersion(version);
            old.close();

            SQLiteDatabase upgraded = new SqlHandler(app).getWritableDatabase();
            assertEquals(5, upgraded.getVersion());
            assertEquals("from version " + version, current, columns(upgraded));
            // The tracking service's query reads every column of a state row kept from the old version.
            try (Cursor row = upgraded.query("TRACKING_STATE", null, null, null, null, null, null)) {
                assertTrue(row.moveToNext());
                assertEquals("t1", row.getString(row.getColumnIndexOrThrow("TRACKING_ID")));
                assertTrue(row.isNull(row.getColumnIndexOrThrow("dataCenterRegion")));
            }
            upgraded.close();
        }
    }

    private static Map<String, TreeSet<String>> columns(SQLiteDatabase db) {
        Map<String, TreeSet<String>> tables = new TreeMap<>();
        for (String table : TABLES) {
            TreeSet<String> names = new TreeSet<>();
            try (Cursor info = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
                while (info.moveToNext()) {
                    names.add(info.getString(info.getColumnIndexOrThrow("name")));
                }
            }
            tables.put(table, names);
        }
        return tables;
    }
}
