/*
 * Reads and writes option rows in the PAACombo table, each tagged with a data_type, a value, a
 * display label, a group category and type, parent and field ids. Instance methods use the handle
 * set by open(), which must run first. The static helpers take a database directly for bulk
 * inserts and clearing. Lookups treat type_id 0 as matching any requested type, and list lookups
 * sort by data_label. Some lookups also treat field_id 0 as a wildcard or narrow by parent_id when
 * a positive country id is given.
 */
package pt.taltero.adlabdealer.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import pt.taltero.adlabdealer.models.PaaCombo;
import pt.taltero.adlabdealer.utils.SQLiteHelper;
import pt.taltero.lib.util.Log;
import pt.taltero.lib.util.UtilSQLite;

public class PAAComboSql {

    public static String TABLE_PAACOMBO = "PAACombo";
    /**
     * Unlike PAACategory, id is supplied by the caller. Defaults let rows inserted without
     * category, type_id, parent_id or field_id still be parsed by the readers.
     */
    public static String PAACOMBO_CREATE =
            "create table " + TABLE_PAACOMBO +
                    "(id INTEGER PRIMARY KEY, data_type text, " +
                    "\t\t\t\tdata_value text, data_label text, category text default \"\", type_id INTEGER default -1, parent_id integer default 0, field_id integer default 0);";

    public static String PAACOMBO_DROP = "DROP TABLE IF EXISTS " + TABLE_PAACOMBO;

    /**
     * Readers fetch columns by position 0 to 7 in this order.
     */
    public static String[] COLUMN_NAMES = {"id", "data_type", "data_value", "data_label","category","type_id","parent_id","field_id"};

    private SQLiteDatabase database;
    private AdlabdealerSqlHelper dbHelper;


    public PAAComboSql(Context context) {
        dbHelper = AdlabdealerSqlHelper.getInstance(context);
    }

    public void open() throws SQLException {
        database = dbHelper.openDatabase();
    }

    public void close() {
        dbHelper.closeDatabase();
    }

    /**
     * If a row with this id exists, it is returned unchanged. Otherwise a row is inserted under
     * the given id. Returns null when the insert fails.
     */
    public PaaCombo createPAAComboIfDoentExists(int id, String data_type, String data_value, String data_label, String cat , int type_id , int parent_id, int fieldId) {
        ContentValues values = new ContentValues();

        // Looks the id up first, so an existing row is returned as stored, even if the other
        // arguments differ.
        PaaCombo paacombo = getPAACombo(id);
        long _id = -1;

        if (paacombo==null) {
            values.put("id", id);
            values.put("data_type", data_type);
            values.put("data_value", data_value);
            values.put("data_label", data_label);
            values.put("category", cat);
            values.put("type_id", type_id);
            values.put("parent_id", parent_id);
            values.put("field_id", fieldId);

            _id = database.insert(TABLE_PAACOMBO, null, values);
            if(_id == -1){
                paacombo = null;
            } else {
                // With an explicit id, the rowid returned by insert is that same id.
                paacombo = new PaaCombo((int) _id, data_type, data_value, data_label, cat, type_id,parent_id, fieldId);
            }
        }

        return paacombo;
    }


    /**
     * Runs caller-built SQL with vals bound, in order, to its ? placeholders, so their counts must
     * match. Each value is bound as a string.
     */
    public static void createMultipleCombos(String sql, ArrayList<String> vals, SQLiteDatabase db) {
        db.execSQL(sql,vals.toArray(new String[vals.size()]));
    }


    public static void deleteAllPAACombo(SQLiteDatabase db) {
        // An empty WHERE clause removes every row.
        db.delete(TABLE_PAACOMBO,"",new String[]{});
    }


    /**
     * Returns null when no row has this id and closes the cursor on both paths.
     */
    public PaaCombo getPAACombo(int id) {
        PaaCombo combo;
        Cursor cursor = database.query(TABLE_PAACOMBO,
                COLUMN_NAMES, " id = ?",
                new String[] { String.valueOf(id) }, null, null, null, null);
        if (cursor.moveToFirst() && cursor.getCount() != 0) {
            cursor.moveToFirst();
            int _id = Integer.parseInt(cursor.getString(0));

            String data_type = cursor.getString(1);
            String data_value = cursor.getString(2);
            String data_label = cursor.getString(3);
            String cat = cursor.getString(4);
            int type_id= Integer.parseInt(cursor.getString(5));
            int parent_id= Integer.parseInt(cursor.getString(6));
            int fieldId= Integer.parseInt(cursor.getString(7));
            cursor.close();
            combo = new PaaCombo(_id,data_type,data_value,data_label,cat,type_id,parent_id, fieldId);
        } else {
            cursor.close();
            combo = null;
        }

        return combo;
    }

    public PaaCombo[] getPaaCombo(String datatype, int type_id){
        // Rows with type_id 0 are shared by every type. For example, type_id 5 returns rows tagged
        // 5 or 0, but not rows left at the default -1.
        Cursor cursor = database.query(TABLE_PAACOMBO, COLUMN_NAMES, " data_type = ? and (type_id = ? or type_id = 0) ", new String[]{datatype,type_id+""}, null, null, "data_label", null);

        PaaCombo[] paaCombos = new PaaCombo[cursor.getCount()];

        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getCount(); i++) {
                int _id = Integer.parseInt(cursor.getString(0));
                String data_type = cursor.getString(1);
                String data_value = cursor.getString(2);
                String data_label = cursor.getString(3);
                String cat = cursor.getString(4);
                int _type_id= Integer.parseInt(cursor.getString(5));
                int parent_id= Integer.parseInt(cursor.getString(6));
                int fieldId= Integer.parseInt(cursor.getString(7));

                paaCombos[i] = new PaaCombo(_id,data_type,data_value,data_label,cat, _type_id,parent_id, fieldId);

                cursor.moveToNext();
            }
        }
        cursor.close();
        return paaCombos;
    }


    public PaaCombo[] getPaaComboWithFieldID(String datatype, int type_id, int paaFieldId){
        // field_id 0 works like type_id 0, so rows with no field set show up for every field id.
        Cursor cursor = database.query(TABLE_PAACOMBO, COLUMN_NAMES, " data_type = ? and (type_id = ? or type_id = 0) AND (field_id = ? or field_id = 0) ", new String[]{datatype,type_id+"", paaFieldId+""}, null, null, "data_label", null);

        PaaCombo[] paaCombos = new PaaCombo[cursor.getCount()];

        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getCount(); i++) {
                int _id = Integer.parseInt(cursor.getString(0));
                String data_type = cursor.getString(1);
                String data_value = cursor.getString(2);
                String data_label = cursor.getString(3);
                String cat = cursor.getString(4);
                int _type_id= Integer.parseInt(cursor.getString(5));
                int parent_id= Integer.parseInt(cursor.getString(6));
                int fieldId= Integer.parseInt(cursor.getString(7));

                paaCombos[i] = new PaaCombo(_id,data_type,data_value,data_label,cat, _type_id,parent_id, fieldId);

                cursor.moveToNext();
            }
        }
        cursor.close();
        return paaCombos;
    }

    public boolean haveComboVals(String datatype, int type_id) {
        // datatype is quoted by sqlEscapeString, and String.valueOf turns null into the text
        // "null". type_id is an int and is concatenated directly.
        String sqlquery="SELECT count(*) as n " +
                " FROM "+TABLE_PAACOMBO+" where data_type = "+DatabaseUtils.sqlEscapeString(String.valueOf(datatype))+" " +
                "and (type_id = "+type_id+" or type_id = 0)";

        Cursor c = SQLiteHelper.query(database, sqlquery);
        // count(*) always yields exactly one row, so moveToFirst has a row to read.
        c.moveToFirst();
        int n = UtilSQLite.getInt(c, "n");
        c.close();
        Log.i("combo count: "+n);
        return n>0;
    }

    public boolean haveComboVals(String datatype, int type_id, int country_id) {
        String sqlquery="SELECT count(*) as n " +
                " FROM "+TABLE_PAACOMBO+" where data_type = "+DatabaseUtils.sqlEscapeString(String.valueOf(datatype))+" " +
                "and (type_id = "+type_id+" or type_id = 0)";
        // A country_id of 0 or less adds no filter; a positive one keeps only rows whose parent_id
        // equals it.
        if (country_id>0) {
            sqlquery += " and parent_id = " + country_id;
        }
        Cursor c = SQLiteHelper.query(database, sqlquery);
        c.moveToFirst();
        int n = UtilSQLite.getInt(c, "n");
        c.close();
        Log.i("combo count: "+n);
        return n>0;
    }

    public PaaCombo[] getPaaCombo(String datatype, int type_id, int country_id){
        String sqlquery=" data_type = ? and (type_id = ? or type_id = 0)";
        // Same parent_id rule as haveComboVals. Only datatype and type_id are bound; country_id is
        // concatenated as an int.
        if (country_id>0) {
            sqlquery += " and parent_id = " + country_id;
        }
        Cursor cursor = database.query(TABLE_PAACOMBO, COLUMN_NAMES, sqlquery,
                new String[]{datatype,type_id+""}, null, null, "data_label", null);

        PaaCombo[] paaCombos = new PaaCombo[cursor.getCount()];

        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getCount(); i++) {
                int _id = Integer.parseInt(cursor.getString(0));
                String data_type = cursor.getString(1);
                String data_value = cursor.getString(2);
                String data_label = cursor.getString(3);
                String cat = cursor.getString(4);
                int _type_id= Integer.parseInt(cursor.getString(5));
                int parent_id= Integer.parseInt(cursor.getString(6));
                int fieldId= Integer.parseInt(cursor.getString(7));

                paaCombos[i] = new PaaCombo(_id,data_type,data_value,data_label,cat, _type_id,parent_id, fieldId);

                cursor.moveToNext();
            }
        }
        cursor.close();
        return paaCombos;
    }

    /**
     * Groups the matches by their category column into lists.
     */
    public LinkedHashMap<String,ArrayList<PaaCombo>> getPaaComboHash(String datatype, int type_id, int paaFieldID){
        Log.i("type_id: "+type_id);
        Cursor cursor = database.query(TABLE_PAACOMBO, COLUMN_NAMES, " data_type = ? and (type_id = 0 or type_id = ?) AND (field_id = ? or field_id = 0) ", new String[]{datatype, type_id+"" , paaFieldID+""}, null, null, "data_label", null);


        LinkedHashMap<String,ArrayList<PaaCombo>> ret = new LinkedHashMap<>();

        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getCount(); i++) {
                int _id = Integer.parseInt(cursor.getString(0));
                String data_type = cursor.getString(1);
                String data_value = cursor.getString(2);
                String data_label = cursor.getString(3);
                String cat = cursor.getString(4);
                int _type_id= Integer.parseInt(cursor.getString(5));
                int parent_id= Integer.parseInt(cursor.getString(6));
                int fieldId= Integer.parseInt(cursor.getString(7));

                PaaCombo combo = new PaaCombo(_id,data_type,data_value,data_label,cat, _type_id,parent_id, fieldId);

                // LinkedHashMap keeps groups in the order their first row appears in the
                // data_label sort. For example, rows (A,X), (B,Y), (C,X) give X:[A,C] then Y:[B].
                // Rows with no category fall into the "" group.
                if(!ret.containsKey(combo.getCategory())){
                    ret.put(combo.getCategory(), new ArrayList<PaaCombo>());
                }
                Log.i("adding: "+combo.getCategory()+" - "+combo.getData_label());
                ret.get(combo.getCategory()).add(combo);
                cursor.moveToNext();
            }
        }
        Log.i("n groups: "+ret.size());
        cursor.close();
        return ret;
    }

    /**
     * Returns the label of the first row matching the type and value, or "" when none match. With
     * no ORDER BY, which of several matches comes first is not fixed.
     */
    public String getPaaComboFriendlyName(String key, String value) {
        Cursor cursor = database.query(TABLE_PAACOMBO, new String[]{" data_label "}, " data_type = ? and data_value = ? ", new String[]{key,value}, null, null, null, null);
        if(cursor.moveToFirst()) {
            String label = cursor.getString(0);
            cursor.close();
            return label;
        } else {
            cursor.close();
            return "";
        }
    }

}
