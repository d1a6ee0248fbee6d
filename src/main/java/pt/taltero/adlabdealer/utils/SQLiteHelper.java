/*
 * Runs raw SQL against an SQLiteDatabase and hands back the cursor already on its first row, so
 * callers can read it at once; isCursorEmpty also moves the cursor back to that row.
 */
package pt.taltero.adlabdealer.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import pt.taltero.lib.util.Log;

public class SQLiteHelper {
    private static final String TAG = "SQLiteHelper - ";

    public static Cursor query(SQLiteDatabase db, final String sqlQuery) {
        Log.i(TAG + "Query: " + sqlQuery);

        Cursor cursor = db.rawQuery(sqlQuery, null);
        cursor.moveToFirst();
        return cursor;
    }

    public static boolean isCursorEmpty(Cursor cursor) {
        return !cursor.moveToFirst() || cursor.getCount() == 0;
    }
}
