/*
 * Stores per-ad attributes as key/name/value rows in the AdAttr SQLite table and reads them back
 * by ad id. Instance methods work on the connection taken by open() from the shared helper, so
 * open() must come before them and each open() needs a matching close(). Static methods take a
 * SQLiteDatabase from the caller instead. Reads come back either as a map keyed by attribute key
 * or as a plain list.
 */
package pt.taltero.adlabdealer.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

import pt.taltero.adlabdealer.models.Ad_attr;

public class AdAttrSql {

	public static String TABLE_ADATTR = "AdAttr";

	/**
	 * Only id is constrained. Nothing makes (ad_id, key) unique, so inserting the same key twice
	 * for one ad leaves two rows.
	 */
	public static String ADATTR_CREATE = "create table " + TABLE_ADATTR
			+ "(id INTEGER PRIMARY KEY, ad_id integer, key text, name text, value text, " +
			"friendly_value text);";

	public static String ADATTR_DROP = "DROP TABLE IF EXISTS " + TABLE_ADATTR;

	/**
	 * Readers fetch cursor columns by position 0 to 5, so this order must match the indices used
	 * in both getAdAttrs methods.
	 */
	public static String[] COLUMN_NAMES = { "id", "ad_id", "key", "name",   "value", "friendly_value" };
	private SQLiteDatabase database;
	private AdlabdealerSqlHelper dbHelper;


	public AdAttrSql(Context context) {
		dbHelper = AdlabdealerSqlHelper.getInstance(context);
	}

	/**
	 * Each call raises the helper's shared open count, and close() lowers it again.
	 */
	public void open() throws SQLException {
		database = dbHelper.openDatabase();
	}

	public void close() {
		dbHelper.closeDatabase();
	}

	public static void createAdAttr(int ad_id, String key, String name, String value, String friendly_value, SQLiteDatabase db){
		ContentValues values = new ContentValues();
		values.put("ad_id", ad_id);
		values.put("key", key);
		values.put("name", name);
		values.put("value", value);
		values.put("friendly_value", friendly_value);

		db.insert(TABLE_ADATTR, null, values);
	}
    
    /**
     * The insert result is the new row id, or -1 when the insert fails, narrowed to int.
     */
    public int createAdAttrRetId(int ad_id, String key, String name, String value, String friendly_value){
        ContentValues values = new ContentValues();
        values.put("ad_id", ad_id);
        values.put("key", key);
        values.put("name", name);
        values.put("value", value);
        values.put("friendly_value", friendly_value);

        return (int)database.insert(TABLE_ADATTR, null, values);
    }

    /**
     * Only rows matching both key and ad_id change. When no such row exists, nothing is inserted
     * and zero rows are affected.
     */
    public void updateAdAttr(String value, String friendly_value, String key, int ad_id){
        ContentValues args = new ContentValues();
        args.put("value", value);
        args.put("friendly_value", friendly_value);
        database.update(TABLE_ADATTR, args, "key = ? and ad_id = ? ", new String[]{key, ad_id+""});
    }

	/**
	 * Rows are keyed by attribute key, so when two rows of the ad share a key, the one read later
	 * replaces the earlier one. An ad with no rows gives an empty map.
	 */
	public HashMap<String, Ad_attr> getAdAttrs(int _ad_id) {
		Cursor cursor = database.query(TABLE_ADATTR, AdAttrSql.COLUMN_NAMES,
				" ad_id = ? ", new String[]{_ad_id+""}, null, null, null, null);


		HashMap<String, Ad_attr> ret = new HashMap<String, Ad_attr>();
		if (cursor.moveToFirst()) {
			for (int i = 0; i < cursor.getCount(); i++) {
                // The id is read as a string and parsed. A null in id or ad_id would throw
                // NumberFormatException.
                int id = Integer.parseInt(cursor.getString(0));
                int ad_id = Integer.parseInt(cursor.getString(1));
				String key = cursor.getString(2);
				String name = cursor.getString(3);
				String value = cursor.getString(4);
				String fv = cursor.getString(5);

				Ad_attr adattr = new Ad_attr(id, ad_id, key, name, value, fv);
				ret.put(key, adattr);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return ret;
	}

	/**
	 * Unlike the map version, this keeps every row of the ad, duplicates included, in cursor
	 * order.
	 */
	public static ArrayList<Ad_attr> getAdAttrs(int _ad_id, SQLiteDatabase db) {
		Cursor cursor = db.query(TABLE_ADATTR, AdAttrSql.COLUMN_NAMES,
				" ad_id = ? ", new String[]{_ad_id+""}, null, null, null, null);


		ArrayList<Ad_attr> ret = new ArrayList<Ad_attr>();
		if (cursor.moveToFirst()) {
			for (int i = 0; i < cursor.getCount(); i++) {
                int id = Integer.parseInt(cursor.getString(0));
                int ad_id = Integer.parseInt(cursor.getString(1));
				String key = cursor.getString(2);
				String name = cursor.getString(3);
				String value = cursor.getString(4);
				String fv = cursor.getString(5);

				Ad_attr adattr = new Ad_attr(id, ad_id, key, name, value, fv);
				ret.add(adattr);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return ret;
	}
	/**
	 * Removes every attribute row of the ad in one statement.
	 */
	public static void delete_attrs(int ad_id, SQLiteDatabase db) {
		db.delete(TABLE_ADATTR, " ad_id = ? ", new String[] { ad_id+"" });
	}
}
