/*
 * SQLite store for pending tracking events, used by MessagePoster as a durable queue. Each row
 * holds a creation time, an event type and a JSON string, and its implicit rowid serves as the log
 * ID. Every public method first calls ensureDatabase so that a closed handle is reopened. Inserts
 * and deletes run in transactions that commit only on the expected result.
 */
package jp.co.privonia.sdk.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class MessagingLogStore {

    private SQLiteDatabase database;
    private MessagingLogOpenHelper dbHelper;

    MessagingLogStore(Context context) {
        this.dbHelper = new MessagingLogOpenHelper(context);

        ensureDatabase();
    }

    /**
     * Indexes refer to positions in LOG_ENTRY_COLUMNS, where 2 is type and 3 is data.
     */
    private Pair<Integer, String> toPair(Cursor cursor) {
        return new Pair<Integer, String>(
                cursor.getInt(MessagingLogColumns.ENTRY_FIELD_TYPE),
                cursor.getString(MessagingLogColumns.ENTRY_FIELD_DATA));
    }

    private ContentValues buildValues(int type, String data) {
        Date now = new Date();

        ContentValues cv = new ContentValues();
        cv.put(MessagingLogColumns.FIELD_CREATED_AT, now.getTime());
        cv.put(MessagingLogColumns.FIELD_TYPE, type);
        cv.put(MessagingLogColumns.FIELD_DATA, data);
        return cv;
    }

    /**
     * Reopens through the helper when the handle is missing or was closed; the helper also creates
     * or upgrades the table on first open.
     */
    private synchronized void ensureDatabase() {
        if (database == null || !database.isOpen()) {
            database = dbHelper.getWritableDatabase();
        }
    }

    /**
     * Returns the type and data for one rowid, or null when no row matches.
     */
    Pair<Integer, String> getLogEntry(long id) {
        ensureDatabase();

        Cursor c = database.query("messaging_log",
                MessagingLogColumns.LOG_ENTRY_COLUMNS,
                "rowid=?",
                new String[] { String.valueOf(id) },
                null, null, null, null);

        try {
            // Returns on the first row; rowid is unique, so at most one row can match.
            while (c.moveToNext()) {
                return toPair(c);
            }
        } finally {
            c.close();
        }

        return null;
    }

    /**
     * An empty selection selects every row. Ordering by created_at ascending puts the oldest
     * first, which trimStoredLogs relies on.
     */
    List<Long> getAllLogIds() {
        ensureDatabase();

        Cursor c = database.query("messaging_log",
                MessagingLogColumns.ID_COLUMNS, "",
                null, null, null,
                MessagingLogColumns.FIELD_CREATED_AT,
                null);

        List<Long> ids = new ArrayList<Long>();

        try {
            while (c.moveToNext()) {
                long id = c.getLong(MessagingLogColumns.ENTRY_FIELD_ID);
                ids.add(id);
            }
        } finally {
            c.close();
        }

        return ids;
    }

    void insertLog(int type, String data) {
        ensureDatabase();

        database.beginTransaction();
        try {
            ContentValues cv = buildValues(type, data);
            long id = database.insert("messaging_log", null, cv);
            // insert returns -1 on failure; the transaction then ends uncommitted.
            if (id != -1) {
                database.setTransactionSuccessful();
            }
        } finally {
            database.endTransaction();
        }
    }

    void deleteLog(Long id) {
        ensureDatabase();

        database.beginTransaction();
        try {
            int deleted = database.delete("messaging_log",
                    "rowid=?",
                    new String[]{ String.valueOf(id) });
            // Commits only when exactly one row went; deleting an id that is already gone removes
            // nothing and commits nothing.
            if (deleted == 1) {
                database.setTransactionSuccessful();
            }
        } finally {
            database.endTransaction();
        }
    }

    private static class MessagingLogColumns {

        /**
         * Column positions in the query projections: 0 is rowid in both arrays.
         */
        static final int ENTRY_FIELD_ID         = 0;
        static final int ENTRY_FIELD_TYPE       = 2;
        static final int ENTRY_FIELD_DATA       = 3;

        static final String FIELD_CREATED_AT    = "created_at";
        static final String FIELD_TYPE          = "type";
        static final String FIELD_DATA          = "data";

        static final String[] LOG_ENTRY_COLUMNS = {
                "rowid",
                FIELD_CREATED_AT,
                FIELD_TYPE,
                FIELD_DATA
        };

        static final String[] ID_COLUMNS = {
                "rowid",
                FIELD_CREATED_AT,
                FIELD_TYPE,
                FIELD_DATA
        };
    }

    /**
     * Opens the database file at schema version 1. onCreate builds the table, and rowid is
     * implicit, so it is not declared.
     */
    private class MessagingLogOpenHelper extends SQLiteOpenHelper {

        private MessagingLogOpenHelper(Context context) {
            super(context, "jp.co.privonia.sdk.messaging.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS messaging_log ("
                    + MessagingLogColumns.FIELD_CREATED_AT + " INTEGER NOT NULL, "
                    + MessagingLogColumns.FIELD_TYPE + " INTEGER NOT NULL, "
                    + MessagingLogColumns.FIELD_DATA + " TEXT NOT NULL"
                    + ")");
        }

        /**
         * A version change drops the table, so any logs not yet sent are discarded.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS messaging_log");
            db.execSQL("CREATE TABLE IF NOT EXISTS messaging_log ("
                    + MessagingLogColumns.FIELD_CREATED_AT + " INTEGER NOT NULL, "
                    + MessagingLogColumns.FIELD_TYPE + " INTEGER NOT NULL, "
                    + MessagingLogColumns.FIELD_DATA + " TEXT NOT NULL"
                    + ")");
        }
    }
}
