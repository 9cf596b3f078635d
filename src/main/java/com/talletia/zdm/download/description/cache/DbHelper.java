/*
 * SQLite helper for one process-wide database with a single table, filedownlog. Each row holds a
 * path, a thread id and a downloaded length. getInstance creates the helper lazily under the class
 * lock and keeps it in a static field.
 */
package com.talletia.zdm.download.description.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database of the ranged download: one row per (package path, thread) with the bytes done.
 */
public class DbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "zdm_download.db";
    /**
     * A higher version makes onUpgrade drop and recreate the table, so all stored progress is
     * lost.
     */
    private static final int DB_VERSION = 1;
    private static DbHelper sInstance;

    private DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized DbHelper getInstance(Context context) {
        if (sInstance == null) {
            // The application context is preferred, and the passed context is used only when that
            // is null.
            sInstance = new DbHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS filedownlog (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "downpath TEXT, threadid INTEGER, downlength INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS filedownlog");
        // Recreates the table empty after the drop.
        onCreate(db);
    }
}
