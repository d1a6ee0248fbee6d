/*
 * Keeps form field definitions in the local PAAField table and turns its rows back into PAAfield
 * objects, as a list, as maps keyed by key or id, or filtered by category and type. Every instance
 * method works on the database handle that open() sets, so open() must be called first and close()
 * afterwards. The two reader methods stream a JSON response and replace stored rows inside one
 * transaction. Groups are written through PAAGroupSql's static methods and combo values through
 * PAAComboSql, all on this class's handle, so one rollback covers every table.
 */
package pt.taltero.adlabdealer.sqlite;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

import pt.taltero.adlabdealer.models.PAAfield;
import pt.taltero.adlabdealer.utils.SQLiteHelper;
import pt.taltero.lib.util.Log;
import pt.taltero.lib.util.UtilSQLite;

public class PAAFieldSql{

	private static final String TAG = "PAAFieldSql";
	
	public static String TABLE_PAAFIELD = "PAAField";	
	/**
	 * internal_id INTEGER PRIMARY KEY aliases the rowid, so SQLite fills it on insert, while the
	 * server id column has no uniqueness constraint.
	 */
	public static String PAAFIELD_CREATE = "create table " + TABLE_PAAFIELD
            + "(id INTEGER, label text, fieldname text, type text, isRequired INTEGER, exclusions text, group_id INTEGER, internal_id INTEGER PRIMARY KEY, validation_title text, validation_regex text, validation_error text, tip text);";
	public static String PAAFIELD_DROP = "DROP TABLE IF EXISTS "+ TABLE_PAAFIELD;	
	
	// Database fields
	public static String[] COLUMN_NAMES = {
			"id", 
			"label", 			
			"fieldname",
			"type",  
			"isRequired", 
			"exclusions", 
			"group_id",
			"internal_id", 
			"validation_title", 
			"validation_regex", 
			"validation_error",
			"tip",			
	};
	
	  // Database fields
    private SQLiteDatabase database;
    /**
     * Shared helper instance; open() and close() go through it rather than opening the database
     * directly.
     */
    private AdlabdealerSqlHelper dbHelper;
    
    /**
     * Kept so getPaaFieldsHashFiltred can open a PAASequenceSql on the same context.
     */
    Context context;
 
    public PAAFieldSql(Context con) {
    	context = con;
        dbHelper = AdlabdealerSqlHelper.getInstance(con);
    }
    
    public void open() throws SQLException {
        database = dbHelper.openDatabase();
    }
    
 
    public void close() {
        dbHelper.closeDatabase();
    }


    
    /**
     * Each call inserts a new row, with no lookup first; internal_id is left for SQLite to assign.
     */
    public void createPAAFieldIfDoesntExists(int id, String label, String fieldname, String type, boolean isRequired, String exclusions, int group_id, String validation_title, String validation_regex, String validation_error, String tip) {		
        // Create a new map of values, where column names are the keys
	    ContentValues values = new ContentValues();
	    values.put("id",  id);
	    values.put("label", label);
	    values.put("fieldname", fieldname);
	    values.put("type", type);
	    // Stored as 1 or 0, and cursorToField reads only 1 back as true.
	    values.put("isRequired", isRequired ? 1 : 0);
	    values.put("exclusions", exclusions);
	    values.put("group_id", group_id);
	    values.put("validation_title", validation_title);
	    values.put("validation_regex", validation_regex);
	    values.put("validation_error", validation_error);
	    values.put("tip", tip);
	    
	    database.insert(TABLE_PAAFIELD, null, values);
	}
	
	
	/**
	 * Column indexes 0 to 11 follow the order of COLUMN_NAMES, which every query here passes, so a
	 * reorder there must be matched here; integer columns are read as strings and parsed.
	 */
	private static PAAfield cursorToField(Cursor cursor) {
		int _id = Integer.parseInt(cursor.getString(0));
		String label = cursor.getString(1);
		String fieldname = cursor.getString(2);
		String type = cursor.getString(3);
		boolean isRequired = false;
		if (Integer.parseInt(cursor.getString(4)) == 1) {
			isRequired = true;
		}
		String exclusions = cursor.getString(5);
		int group_id = Integer.parseInt(cursor.getString(6));
		int internal_id = Integer.parseInt(cursor.getString(7));
		String validation_title = cursor.getString(8);
		String validation_regex = cursor.getString(9);
		String validation_error = cursor.getString(10);
		String tip = cursor.getString(11);
		if(group_id == 30){
			Log.i("gravei group_id = 30");
		}
		
		return new PAAfield(_id, label, fieldname, type, isRequired, exclusions, group_id, internal_id, validation_title, validation_regex, validation_error, tip);
	}
	
	
	/**
	 * Matches on the server id, not internal_id; returns the first matching row, or null when none
	 * match.
	 */
	public PAAfield getPAAField(int id) {
	    Cursor cursor = database.query(TABLE_PAAFIELD, COLUMN_NAMES, " id = ?" , new String[] {String.valueOf(id)}, null, null, null, null);
	    PAAfield field;
	    if (cursor.moveToFirst() && cursor.getCount() != 0) {	        
	        cursor.moveToFirst();		    
	        field = cursorToField(cursor);
	        cursor.close();
	    } else {
	        cursor.close();
	        return null;
	    }
	    return field;
	}
    
	
	
    /**
     * An empty selection with no arguments selects every row.
     */
    public HashMap<String, PAAfield> getPAAFielsdHash(){
    	Cursor cursor = database.query(TABLE_PAAFIELD, COLUMN_NAMES, "", new String[] {}, null, null, null, null);
    	HashMap<String, PAAfield> ret = new HashMap<String, PAAfield>();
    	
    	if (cursor.moveToFirst()) {
	      for (int i = 0; i < cursor.getCount(); i++) {
	    	  PAAfield p = cursorToField(cursor);
	    	  // Rows sharing a key overwrite earlier ones, so the map can hold fewer entries than
	    	  // the table.
	    	  ret.put(p.getKey(), p);
	    	  cursor.moveToNext();
	      }
	    }
    	// make sure to close the cursor
	    cursor.close();
	    return ret;
    }
    
    
    /**
     * Uses the instance handle, so inside createPaaGroupsAndFieldsFromReader this delete belongs
     * to its transaction.
     */
    public void deleteAllFields(){
    	database.delete(TABLE_PAAFIELD, "", new String[]{});		
    }
       
	public ArrayList<PAAfield> getPaaFields() {
	    Cursor cursor = database.query(TABLE_PAAFIELD, COLUMN_NAMES, "", new String[] {}, null, null, null, null);
	    // Sized from the row count, so an empty table yields an empty list.
	    PAAfield paaFields[] = new PAAfield[cursor.getCount()];
	    
	    if (cursor.moveToFirst()) {
	      for (int i = 0; i < cursor.getCount(); i++) {
			paaFields[i] = cursorToField(cursor);	    	  
	        cursor.moveToNext();
	      }
	    }
	    // make sure to close the cursor
	    cursor.close();
	    return new ArrayList<PAAfield>(Arrays.asList(paaFields));
	}

    
	@SuppressLint("UseSparseArrays")
    public HashMap<Integer, PAAfield> getPaaFieldsHash(){
    	Cursor cursor = database.query(TABLE_PAAFIELD, COLUMN_NAMES, "", new String[] {}, null, null, null, null);
    	HashMap<Integer, PAAfield> ret = new HashMap<Integer, PAAfield>();
    	
    	if (cursor.moveToFirst()) {
	      for (int i = 0; i < cursor.getCount(); i++) {
	    	  PAAfield p = cursorToField(cursor);	   	
	    	  // Keyed by server id; a later row with the same id replaces an earlier one.
	    	  ret.put(p.getId(), p);
	    	  cursor.moveToNext();
	      }
	    }
    	// make sure to close the cursor
	    cursor.close();
	    return ret;
    }
	
	
	/**
	 * Replaces all groups, fields and combos with the parsed response. The three deletes run
	 * inside the transaction of "data", so a non-zero code or a failed parse keeps the old rows.
	 * Returns true when the response was stored.
	 */
	public boolean createPaaGroupsAndFieldsFromReader(JsonReader reader) {			
		boolean stored = false;
		try {
			reader.beginObject();
			
			while(reader.hasNext()){
				String name = reader.nextName();

				if(name.equals("error_code")){
					// This check only stops the import when "error_code" appears before "data",
					// since the method returns as soon as "data" is handled.
					if(!reader.nextString().equals("0")) { //didnt get 0, close connection
						reader.close();
						return false;
					}

				}else if(name.equals("data")){
					reader.beginObject();
					long start = System.currentTimeMillis();
					
					// The transaction covers the deletes and the inserts from "data". Any exception
					// is logged and swallowed, which skips setTransactionSuccessful and rolls back
					// every delete and insert made here.
					database.beginTransaction();

					try {
					// The three tables are cleared before any insert, so the import fully replaces
					// old content rather than merging it.
					PAAGroupSql.deleteAllGroups(database);
					deleteAllFields();
					PAAComboSql.deleteAllPAACombo(database);
					
					// Keys inside "data" other than "PAA_forms" and "ComboTables" are skipped.
					while(reader.hasNext()){
						String name2 = reader.nextName();

						if(name2.equals("PAA_forms")){
							reader.beginArray();
							while(reader.hasNext()){
								createPaaGroupFromReaderAux(reader);							
							}
							reader.endArray();													
						} else if(name2.equals("ComboTables")){
							reader.beginArray();
							while(reader.hasNext()){
								//ComboTable.	
								reader.beginObject();
								String fieldname= "";
								while(reader.hasNext()){
									String name3 = reader.nextName();
									if(name3.equals("FieldName")){
										fieldname = reader.nextString();
										
									}else if(name3.equals("Values")){
										Log.i("start combo fields : "+fieldname);
										// Combo tables at this level have no owning field, so
										// their rows get field_id 0.
										getComboVals(reader, fieldname, 0);
									}
									else{
										reader.skipValue();
									}									
								}									
								reader.endObject();
							}								
							
							reader.endArray();
							
						} 
						
						else{
							reader.skipValue();
						}
					}	
					reader.endObject();
					// Reached only after the whole "data" object parsed; an IOException from the
					// reader is also caught below and rolls back.
					database.setTransactionSuccessful();
					stored = true;
					} catch (Exception e) {
						Crashlytics.logException(e);
						Log.e(TAG, "exception on sync paa groups");
					} finally {						
						database.endTransaction();
						long end = System.currentTimeMillis();
						long passedTime = end - start;
						Log.i("end, seconds: " + ( passedTime/1000) ); 
					}
					// Any keys after "data" are never read, because the method returns here.
					reader.close();
					return stored;
				} else{
					reader.skipValue();	
				}
			}
			// Reached only when the object has no "data" key, so stored is still false.
			reader.endObject();
			reader.close();
			return stored;
		} catch (IOException e) {
			e.printStackTrace();
			try {
				reader.close();
			} catch (IOException ignored) {
			}
		}
		return stored;
	}	
	
	/**
	 * The group row is inserted after its fields, since its values are known only after the whole
	 * object is read; if "Fields" comes before "ID", those fields get group_id -1.
	 */
	private void createPaaGroupFromReaderAux(JsonReader reader) throws IOException {
		int    id    = -1;
		String title = "";
		String text	 = "";
		reader.beginObject();
		
		while(reader.hasNext()){
			String name = reader.nextName();
			
			if(name.equals("ID")){
				id = reader.nextInt();
			} else if(name.equals("Title")){
				title = reader.nextString();
			} else if(name.equals("Text")){
				text = reader.nextString();
			} else if(name.equals("Fields")){
				reader.beginArray();
				while(reader.hasNext()){
					createPaaFieldFromReaderAux(reader, id);
				}
				reader.endArray();
			} else{
				reader.skipValue();
			}
		}
		reader.endObject();
		
		PAAGroupSql.createPAAGroup(id, title, text, database);						
	}
	
	/**
	 * Builds one field row from a JSON object; defaults apply to keys that are absent, and the
	 * order of keys matters for the derived values.
	 */
	private void createPaaFieldFromReaderAux(JsonReader reader, int group_id) throws IOException {
		String label = "", fieldname = "", type = "", tip = "";
		int id = -1;		
		boolean isRequired = false;
		String exclusions ="";
		String validation_title = "",  validation_regex = "",  validation_error = "";
		reader.beginObject();
		int fieldId = 0;
		while(reader.hasNext()){
			String name = reader.nextName();

			if(name.equals("Label")){
				label = reader.nextString();
				
			} else if(name.equals("ID")){
				id = reader.nextInt();
				
			} else if(name.equals("Required")){
				int req_temp = reader.nextInt();
				if(req_temp == 1)
					isRequired = true;
				else
					isRequired = false;
				
			} else if(name.equals("FieldName")){
				fieldname = reader.nextString();
				
			} else if(name.equals("Type")){
				type = reader.nextString();
				// A JQPhotos type replaces any field name read so far, though a later "FieldName"
				// key would set it again.
				if (type.equals("JQPhotos")) {
					fieldname = "JQPhotos";
				}
				// fieldId takes id only if "ID" came before "Type"; otherwise it stays 0 and the
				// field's combo rows get field_id 0.
				if(type.equals("ComboBox") ) {
					fieldId = id;
				}
				if(type.equals("CheckboxField") ) {
					fieldId = id;
				}
			}else if(name.equals("Tip")){
				tip = reader.nextString();				
							
			} else if(name.equals("Exclusions")){
				// Builds a JSON-like string, for example values 3 and 7 give ["3","7"], which the
				// LIKE filter in getPaaFieldsHashFiltred matches by quoted type id.
				String s = "[";
				reader.beginArray();
				boolean comma = false;
				while(reader.hasNext()){
					if(comma)
						s += ",";
					s += "\"" + reader.nextString() + "\"";
					comma = true;
				}
				reader.endArray();
				s += "]";
				exclusions = s;
				
			} else if(name.equals("Values")){
				Log.i("start combo fields2 : "+fieldname);
				// Combo rows use the field name read so far, so if "Values" precedes "FieldName"
				// they are stored under an empty data_type.
				getComboVals(reader, fieldname, fieldId);
			} 
			else if(name.equals("ErrorString")){
				validation_error = reader.nextString();				
			} 
			else if(name.equals("Validation")){
				// With several validation objects, each Title or RegExp overwrites the previous
				// one, so only the last values are kept.
				reader.beginArray();
				while(reader.hasNext()){
					reader.beginObject();
					while(reader.hasNext()){
						String nname = reader.nextName();
				
						if(nname.equals("Title")){
							validation_title = reader.nextString();
						}
						else if(nname.equals("RegExp")){
							validation_regex = reader.nextString();
						}
						else{
							reader.skipValue();
						}
					}		
					reader.endObject();
				}	
				
				reader.endArray();
			} 			
			else{
				reader.skipValue();	
			}
		}
		
		createPAAFieldIfDoesntExists(id, label, fieldname, type, isRequired, exclusions, group_id, validation_title, validation_regex, validation_error, tip);
		 reader.endObject();
	}
	
	/**
	 * Counts combo rows whose data_type is 'city_name'.
	 */
	public int getCitiesForDebug() {
		String sqlquery = "SELECT count(id) as nfields  FROM PAACombo  where data_type = 'city_name'";
		Cursor cursor = SQLiteHelper.query(database, sqlquery);
		cursor.moveToFirst();
		
		int nCities =UtilSQLite.getInt(cursor,"nfields");
		cursor.close();
		
		return nCities ;
	}
	
	/**
	 * Streams an array of combo objects into multi-row INSERTs with seven bound values per row,
	 * all bound as strings. For example, 250 values flush twice inside the loop at 100 rows each
	 * and once after it with 50; an empty array inserts nothing.
	 */
	private void getComboVals(JsonReader reader, String fieldname, int fieldID) throws IOException {
		String base_insert = " INSERT INTO 'PAACombo' ('data_type', 'data_value', 'data_label', 'category', 'type_id', 'parent_id', 'field_id') VALUES ";
		String sql = base_insert;
		int i = 0;
		ArrayList<String> params = new ArrayList<String>();
		
		reader.beginArray();
		
		while (reader.hasNext()){					
			String combo_label = "";
			String combo_value = "";
			String category = "";
			int type_id = 0;
			int parent_id = 0;			
			reader.beginObject();

			while (reader.hasNext()){					
				String name2 = reader.nextName();
				
				if(name2.equals("Label")){
					combo_label = reader.nextString();					
				}
				else if(name2.equals("Value")){
					combo_value = reader.nextString();
				}
				else if(name2.equals("Category")){
					category = reader.nextString();					
				}
				else if(name2.equals("TypeID")){
					String s = reader.nextString();
					if(!s.equals(""))
						type_id = Integer.parseInt(s);						
				}
				else if(name2.equals("ParentID")){
					String s= reader.nextString();
					if(!s.equals(""))
						parent_id = Integer.parseInt(s);									
				}
				else {
					reader.skipValue();
				}		
				
			}
			// The separator goes before every row except the first of each batch, since i resets
			// to 0 after a flush.
			if(i != 0)
				sql += " , ";

			sql += " (?,?,?,?,?,?,?) ";
			
			params.add(fieldname);
			params.add(combo_value);
			params.add(combo_label);
			params.add(category);
			params.add(""+type_id);
			params.add(""+parent_id);
			params.add(""+fieldID);	
			
			
			i++;			
			
			if (i == 100) { //Insert for every 100 entries
				PAAComboSql.createMultipleCombos(sql, params, database);
				sql = base_insert; i = 0;
				params.clear();
			}
			
			reader.endObject();
		}
		
		// Comparing with the bare prefix tells whether rows are still pending after the last full
		// batch.
		if(!sql.equals(base_insert)) //it's not empty
			PAAComboSql.createMultipleCombos(sql, params, database);
			
		reader.endArray();		
	}
	
	
	public LinkedHashMap<String, PAAfield> getPaaFieldsHashFiltred(int cat_id, int type_id) {
		PAASequenceSql sequenceHelper = new PAASequenceSql(context);
		sequenceHelper.open();

		String groups = sequenceHelper.getPAASequenceIds(type_id, cat_id); 
		sequenceHelper.close();		    		
		
		// groups is the comma-separated list from the sequence table. The LIKE test wraps type_id
		// in quotes, so type 7 excludes a field with ["3","7"] but not one with ["17"].
		Cursor cursor = database.query(TABLE_PAAFIELD, COLUMN_NAMES, "group_id IN( "+groups+" ) AND (exclusions IS NULL OR exclusions = \"\" OR exclusions NOT LIKE '%\""+type_id+"\"%')", new String[]{}, null, null, null, null);
    	LinkedHashMap<String, PAAfield> ret = new LinkedHashMap<String, PAAfield>(); 
    	
    	if (cursor.moveToFirst()) {
	      for (int i = 0; i < cursor.getCount(); i++) {
	    	  PAAfield paaf = cursorToField(cursor);
	    	  // LinkedHashMap keeps rows in cursor order; a repeated key keeps its first position
	    	  // but takes the later field.
	    	  ret.put(paaf.getKey(), paaf);
	    	  cursor.moveToNext();
	      }
	    }
    	// make sure to close the cursor
	    cursor.close();
	    return ret;
	}

	/**
	 * Replaces the combo rows of the cities' FieldName with the parsed values, in one transaction.
	 * Exceptions inside "data" are logged and swallowed, and roll back every delete and insert
	 * made there. Returns true when the cities were stored.
	 */
	public boolean createCitiesFromReader(JsonReader reader) {
		boolean stored = false;
		try {
			reader.beginObject();
			
			while(reader.hasNext()){
				String name = reader.nextName();

				if(name.equals("error_code")){
					if(!reader.nextString().equals("0")) { //didnt get 0, close connection
						reader.close();
						return false;
					}

				}else if(name.equals("data")){
					reader.beginObject();
					long start = System.currentTimeMillis();
					Log.i("init cities");

					database.beginTransaction();
					try {
					
					while(reader.hasNext()){
						// Only "Cities" objects are read; any other key in "data" is skipped.
						if(reader.nextName().equals("Cities")){
							reader.beginObject();
							String fieldname= "";
							while(reader.hasNext()){
								String name3 = reader.nextName();
								if(name3.equals("FieldName")){
									fieldname = reader.nextString();
								}else if(name3.equals("Values")){
									// The delete uses the field name read so far, so "FieldName"
									// must come before "Values" for the right rows to be replaced.
									database.delete(PAAComboSql.TABLE_PAACOMBO, "data_type = ?", new String[]{fieldname});
									getComboVals(reader, fieldname, 0);
								}else{
									reader.skipValue();
								}
							}
							reader.endObject();
						}
						else{
							reader.skipValue();
						}
					}	
					reader.endObject();
					database.setTransactionSuccessful();
					stored = true;
					} catch (Exception e) {
						Crashlytics.logException(e);
						Log.e(TAG, "exception on sync cities");
					} finally {						
						database.endTransaction();
						long end = System.currentTimeMillis();
						long passedTime = end - start;
						Log.i("end cities, seconds: " + ( passedTime/1000) ); 
					}
					reader.close();
					return stored;
				} else{
					reader.skipValue();	
				}
			}
			reader.endObject();
			reader.close();
			return stored;
		} catch (IOException e) {
			e.printStackTrace();
			try {
				reader.close();
			} catch (IOException ignored) {
			}
		}
		return stored;
	}
}
