package jp.co.privonia.sdk.dmp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite queue of event payloads. The table declares no key, so rows are addressed by SQLite's
 * implicit rowid.
 */
class PayloadStore {
    private SQLiteDatabase database;
    private PayloadDbHelper helper;

    PayloadStore(Context context) {
        helper = new PayloadDbHelper(context);
        openDatabase();
    }

    private DmpRequest.StoredEvent readPayload(Cursor cursor) {
        int index = 0;
        // Read order must match columnsWithRowId: rowid, created_at, type, data.
        return new DmpRequest.StoredEvent(cursor.getLong(index++),
                cursor.getLong(index++), cursor.getString(index++), cursor.getString(index++));
    }

    /**
     * Reopens the database if it was closed, which is why every public method calls this first.
     */
    private synchronized void openDatabase() {
        if (database == null || !database.isOpen()) {
            database = helper.getWritableDatabase();
        }
    }

    public List<Long> getPayloadIds() {
        openDatabase();

        // An empty selection returns all rows, oldest created_at first.
        Cursor cursor = database.query("payloads", PayloadColumns.columnsForList,
                "", null, null, null, "created_at", null);

        List<Long> ids = new ArrayList<>();

        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                ids.add(id);
            }
        } finally {
            cursor.close();
        }

        return ids;
    }

    public DmpRequest.StoredEvent getPayload(long id) {
        openDatabase();

        Cursor cursor = database.query("payloads", PayloadColumns.columnsWithRowId,
                "rowid=?", new String[]{ String.valueOf(id) }, null, null, null, null);

        try {
            if (cursor.moveToNext()) {
                return readPayload(cursor);
            }

            // Returns null when no row has that id.
            return null;
        } finally {
            cursor.close();
        }
    }

    public void deletePayload(Long id) {
        openDatabase();
        database.beginTransaction();

        try {
            int rows = database.delete("payloads", "rowid=?", new String[]{ String.valueOf(id) });

            // Commits only when exactly one row matched; otherwise the transaction ends without
            // being marked successful.
            if (rows == 1) {
                database.setTransactionSuccessful();
            }
        } finally {
            database.endTransaction();
        }
    }

    public void insertPayload(DmpRequest.StoredEvent payload) {
        openDatabase();
        database.beginTransaction();

        try {
            long id = database.insert("payloads", null, toContentValues(payload));

            // insert returns -1 on failure, in which case the transaction is left uncommitted.
            if (id != -1) {
                database.setTransactionSuccessful();
            }
        } finally {
            database.endTransaction();
        }
    }

    public ContentValues toContentValues(DmpRequest.StoredEvent payload) {
        ContentValues values = new ContentValues();
        values.put("created_at", payload.getTime());
        values.put("type", payload.getType());
        values.put("data", payload.getData());
        return values;
    }


    static class PayloadColumns {
        static final String[] columnsWithRowId = { "rowid", "created_at", "type", "data" };
        static final String[] columnsForList = { "rowid", "created_at", "type", "data" };
    }

    private class PayloadDbHelper extends SQLiteOpenHelper {
        private PayloadDbHelper(Context context) {
            // Schema version 1; any version change runs onUpgrade.
            super(context, "jp.co.privonia.sdk.dmp.tracker.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS payloads (created_at INTEGER NOT NULL, type TEXT NOT NULL, data TEXT NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // Upgrading drops the table, so every stored payload not yet removed is lost.
            database.execSQL("DROP TABLE IF EXISTS payloads");
            database.execSQL("CREATE TABLE IF NOT EXISTS payloads (created_at INTEGER NOT NULL, type TEXT NOT NULL, data TEXT NOT NULL)");
        }
    }
}
