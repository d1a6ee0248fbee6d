package pt.taltero.lib.util;

import android.database.Cursor;

/**
 * Reads columns by name from a cursor that is already on a row.
 */
public class UtilSQLite {

	public static int getInt(Cursor c, String column) {
		return c.getInt(c.getColumnIndexOrThrow(column));
	}

	public static String getString(Cursor c, String column) {
		return c.getString(c.getColumnIndexOrThrow(column));
	}
}
