/*
 * Caches response text in a SQLite table keyed by a string, one row per key. open() must run
 * before the read and write methods, which use the handle it sets.
 */
package pt.taltero.adlabdealer.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import pt.taltero.lib.util.Log;

public class RequestSql {
    public static String TABLE_REQUEST = "Request";

    public static String REQUESTS_CREATE = "create table "
            + TABLE_REQUEST + "(key text PRIMARY KEY, data text);";

    public static String REQUEST_DROP = "DROP TABLE IF EXISTS " + TABLE_REQUEST;

    public static String[] COLUMN_NAMES = new String[]{"key", "data"};
    private SQLiteDatabase database;
    private AdlabdealerSqlHelper dbHelper;

    public RequestSql(Context context) {
        dbHelper = AdlabdealerSqlHelper.getInstance(context);
    }

    public void open() throws SQLException {
        database = dbHelper.openDatabase();
    }

    public void close() {
        dbHelper.closeDatabase();
    }

    /**
     * Because key is the primary key, replace inserts a new row or overwrites the row already
     * holding this key. The logged value is the new row id, or -1 on failure.
     */
    public void createOrUpdateRequest(String key, String data) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("data", data);

        long insert_request = database.replace(TABLE_REQUEST, null, values);
        Log.i("insert_request:" + insert_request);
    }

    /**
     * Returns the data column of the row for the key, or null if no row exists.
     */
    public String getData(String key) {
        Cursor c = database.query(TABLE_REQUEST, COLUMN_NAMES, " key = ?",
                new String[]{key}, null, null, null, null);

        String result = null;

        if (c.moveToFirst()) {

            if (c.getCount() != 0) {

                c.moveToFirst();
                // Index 1 follows COLUMN_NAMES, where data is second.
                result = c.getString(1);
                c.close();


            } else {
                c.close();
            }

        } else {
            c.close();
        }

        return result;
    }

}
