/*
 * Keeps form groups in the local PAAGroup table and reads them back as Group objects, either all
 * at once or only the groups listed in the sequence for a category and type, in that sequence's
 * order. Instance readers need open() first. The static create and delete methods take a database
 * handle so PAAFieldSql can call them inside its own transaction.
 */
package pt.taltero.adlabdealer.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;

import pt.taltero.adlabdealer.models.Group;
import pt.taltero.lib.util.Log;

public class PAAGroupSql {
	
	public static String TABLE_PAAGROUP = "PAAGroup";
	public static String PAAGROUP_CREATE = "create table " + TABLE_PAAGROUP
			+ "(id INTEGER, title text, desc text, internal_id INTEGER PRIMARY KEY);";	
	public static String PAAGROUP_DROP = "DROP TABLE IF EXISTS "+ TABLE_PAAGROUP;	
	
	// Database fields
	public static String[] COLUMN_NAMES = {
			"id", 
			"title", 			
			"desc",
			"internal_id" 
	};
	  // Database fields
    private SQLiteDatabase database;
    private AdlabdealerSqlHelper dbHelper;
    
    Context context;
 
    public PAAGroupSql(Context con) {
        context = con;
        dbHelper = AdlabdealerSqlHelper.getInstance(con);
    }
    
    public void open() throws SQLException {
        database =dbHelper.openDatabase();
    }
    
 
    public void close() {
        dbHelper.closeDatabase();
    }
    
	/**
	 * Looks up by server id and returns the first match, or null when no row matches.
	 */
	public Group getPAAGroup(int id) {
	    Cursor cursor = database.query(TABLE_PAAGROUP, COLUMN_NAMES, " id = ?" , new String[] {String.valueOf(id)}, null, null, null, null);
	    Group group;
	    if (cursor.moveToFirst() && cursor.getCount() != 0) {	        
	        cursor.moveToFirst();
	        int _id = Integer.parseInt(cursor.getString(0));		
			String title = cursor.getString(1);
			String desc = cursor.getString(2);
			int internal_id = Integer.parseInt(cursor.getString(3));
			
			cursor.close();
			group = new Group(_id, title, desc, internal_id);
	    } else {
	        cursor.close();
	        return null;
	    }
	    return group;
	}
	
	
	public ArrayList<Group> getPaaGroups() {
	    Cursor cursor = database.query(TABLE_PAAGROUP, COLUMN_NAMES, "", new String[] { }, null, null, null, null);
	    // Sized from the row count, so an empty table gives an empty list.
	    Group paaGroups[] = new Group[cursor.getCount()];
	    
	    if (cursor.moveToFirst()) {
	      for (int i = 0; i < cursor.getCount(); i++) {
	        Log.i("Dealer_app", "group");
		        int _id = Integer.parseInt(cursor.getString(0));
				String title = cursor.getString(1);
				String desc = cursor.getString(2);
				int internal_id = Integer.parseInt(cursor.getString(3));
				paaGroups[i] = new Group(_id, title, desc, internal_id);
			Log.i("PAA_DEBGUG", paaGroups[i].toString());
	        cursor.moveToNext();
	      }
	    }
	    // make sure to close the cursor
	    cursor.close();
	    return new ArrayList<Group>(Arrays.asList(paaGroups));
	}
    
    /**
     * internal_id is not set here, so SQLite assigns it; the returned value is that row id, or -1
     * when the insert fails.
     */
    public static long createPAAGroup(int id, String title, String text, SQLiteDatabase db) {
	    // Create a new map of values, where column names are the keys
	    ContentValues values = new ContentValues();
	    values.put("id", id);
	    values.put("title", title);
	    values.put("desc", text);
	    
	    // Insert the new row, returning the row id of the new row
	    return db.insert(TABLE_PAAGROUP, null, values);
    }
	
	
	public ArrayList<Group> getPaaGroups(int cat_id, int type_id) {
		PAASequenceSql sequenceHelper = new PAASequenceSql(context);
		sequenceHelper.open();
		
	    String groups = sequenceHelper.getPAASequenceIds(type_id, cat_id); 
	    sequenceHelper.close();		    
	    
	    Log.i("type_id: "+type_id+ " cat_id: "+cat_id);
	    // Worked example: groups "12,5,9" builds CASE ID WHEN 12 THEN 0 WHEN 5 THEN 1 WHEN 9 THEN
	    // 2 END, so rows come back as 12, 5, 9; SQLite matches ID to the id column regardless of
	    // case.
	    String[] parts = groups.split(",");
	    // Keep the groups in the order given by the sequence
	    String orderby = "CASE ID ";
	    for(int i = 0; i<parts.length; i++)
	    	orderby+=" WHEN "+ parts[i]+" THEN "+ i + " ";	    	
	    orderby += " END";
	    
	    Log.i("seq: "+groups);
	    			
	    Cursor cursor = database.query(TABLE_PAAGROUP, COLUMN_NAMES, "id IN( "+groups+" )", new String[] { }, null, null, orderby, null);
	    
		Group paaGroups[] = new Group[cursor.getCount()];
	    
	    if (cursor.moveToFirst()) {
	      for (int i = 0; i < cursor.getCount(); i++) {
	        Log.i("Dealer_app", "group");
		        int _id = Integer.parseInt(cursor.getString(0));
				String title = cursor.getString(1);
				String desc = cursor.getString(2);
				int internal_id = Integer.parseInt(cursor.getString(3));
				paaGroups[i] = new Group(_id, title, desc, internal_id);
			Log.i("PAA_DEBGUG", paaGroups[i].toString());
	        cursor.moveToNext();
	      }
	    }
	    Log.i("Cursor.count: "+cursor.getCount());
	    // make sure to close the cursor
	    cursor.close();
	    return new ArrayList<Group>(Arrays.asList(paaGroups));
	}

	/**
	 * An empty where clause removes every row.
	 */
	public static void deleteAllGroups(SQLiteDatabase db){
		db.delete(TABLE_PAAGROUP, "", new String[]{});		
		
	}
	
}
