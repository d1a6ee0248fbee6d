/*
 * Keeps a local table of formula types keyed by id, filled from a JSON array and read back as one
 * formula, as an id-to-formula map or as a row count. Every instance gets its database helper from
 * AdlabdealerSqlHelper.getInstance. open() must run before any read or write, because database
 * stays null until then. close() hands the handle back to the helper.
 */
package pt.taltero.adlabdealer.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormulaTypeSql {
	
	private AdlabdealerSqlHelper dbHelper;
	private SQLiteDatabase database;

	public static String TABLE_FORMULA 	= "FormulaType";
	
	/**
	 * id is INTEGER PRIMARY KEY, so it is also the SQLite row id and no two rows can share an id.
	 */
	public static String FORMULA_CREATE	= "create table " + TABLE_FORMULA + "(id INTEGER PRIMARY KEY, name text, formula text);";
	public static String FORMULA_DROP 	= "DROP TABLE IF EXISTS " + TABLE_FORMULA;
	
	public static String[] COLUMN_NAMES = new String[] {
		"id",
		"name",
		"formula"
	};
	
	/**
	 * Initialize the local bd
	 * 
	 * @param context
	 */
	public FormulaTypeSql(Context context) {
		dbHelper = AdlabdealerSqlHelper.getInstance(context);
	}

	/**
	 * Open the local database
	 * @throws SQLException
	 */
	public void open() throws SQLException {
		database = dbHelper.openDatabase();
	}

	public void close() {
		dbHelper.closeDatabase();
	}
	
	/**
	 * replace() is SQLite INSERT OR REPLACE: a row with the same id is removed and the new values
	 * are written. Calling this twice with id 4 leaves one row holding the later name and formula.
	 */
	public void createOrUpdateFormula(int id, String name, String formula) {
		ContentValues values = new ContentValues();
		
		values.put("id", id);
		values.put("name", name);
		values.put("formula", formula);
		
		database.replace(TABLE_FORMULA, null, values);
	}
	
	public String getFormula(int type_id) {
		String ret = null;
		Cursor cursor = database.query(TABLE_FORMULA, COLUMN_NAMES, " id = ?", new String[] {type_id+""}, null, null, null, null);
		
		if (cursor.moveToFirst() && cursor.getCount() != 0) {
			cursor.moveToFirst();
			// Index 2 is formula in COLUMN_NAMES. When no row has this id the method returns null.
			ret = cursor.getString(2);
			cursor.close();
		} else {
			cursor.close();
		}
		
		return ret;
	}
	
	public HashMap<Integer, String> getFormulas() {
		
		HashMap<Integer, String> ret = new HashMap<Integer, String>();
		
		Cursor cursor = database.query(TABLE_FORMULA, COLUMN_NAMES, "", null, null, null, null, null);
		
		if (cursor.moveToFirst()) {
			do {
				int type_id = Integer.parseInt(cursor.getString(0));
				String formula = cursor.getString(2);
				
				ret.put(type_id, formula);
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		return ret;
	}
	
	/**
	 * Rows are written one at a time with no transaction. A JSONException from a missing id, name
	 * or title_formula key stops the loop, and the entries before it stay stored. The JSON key
	 * title_formula feeds the formula column.
	 */
	public void add_foruma_types(JSONArray formula_types) throws JSONException {
		for (int i=0; i<formula_types.length(); i++) {
			JSONObject formula_type = formula_types.getJSONObject(i);
			
			int id = formula_type.getInt("id");
			String name = formula_type.getString("name");
			String formula = formula_type.getString("title_formula");
			
			createOrUpdateFormula(id, name, formula);
		}
	}
	
	/**
     * Returns the number of entries
     */
    public int getNFormulas() {
        // COUNT yields one row, so an empty table gives 0.
        Cursor cursor = database.rawQuery(
        		"SELECT COUNT (*) FROM " + TABLE_FORMULA,
                new String[]{});

        int nFormulas = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                nFormulas = cursor.getInt(0);
            }
            cursor.close();
        }
        return nFormulas;
    }
}
