/*
 * Stores a category tree in the PAACategory table and rebuilds it from a streamed JSON sync.
 * open() must run first, because every query goes through the database handle it takes from the
 * shared helper. createPaaCatsFromReader clears the table and, in one transaction, inserts Types
 * as top rows, Categories under their type's row and Makes under each category they list. The
 * steps are linked through the in-memory maps that earlier steps return, and has_children is set
 * on a parent once its first child arrives. getPAACategory and getPaaCats read rows back by row id
 * or by parent row id.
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
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.util.HashMap;

import pt.taltero.adlabdealer.models.PAACategory;
import pt.taltero.lib.util.Log;

/**
 * Silences lint's SparseArray suggestion for the Integer-keyed HashMaps below.
 */
@SuppressLint("UseSparseArrays")
public class PAACategorySql {

    private static final String TAG = "PAACategorySql";

    public static String TABLE_PAACATEGORY = "PAACategory";
    /**
     * id is SQLite's rowid alias, so inserts that leave it out get a generated id. parent_id holds
     * the parent's row id, or -1 for rows with no parent, and has_children is stored as 0 or 1.
     */
    public static String PAACATEGORY_CREATE =
            "create table " + TABLE_PAACATEGORY +
                    "(id INTEGER PRIMARY KEY, label TEXT, type_id INTEGER, cat_id INTEGER, other_fields TEXT, parent_id INTEGER, has_children INTEGER);";

    public static String PAACATEGORY_DROP = "DROP TABLE IF EXISTS " + TABLE_PAACATEGORY;

    /**
     * The cursor readers fetch columns by position 0 to 6 in this order, so reordering this array
     * changes what they parse.
     */
    public static String[] COLUMN_NAMES = {"id", "label", "type_id", "cat_id", "other_fields", "parent_id", "has_children"};

    private SQLiteDatabase database;
    private AdlabdealerSqlHelper dbHelper;


    public PAACategorySql(Context context) {
        dbHelper = AdlabdealerSqlHelper.getInstance(context);
    }

    /**
     * Sets the handle that every other instance method uses; until this runs, database is null.
     */
    public void open() throws SQLException {
        database = dbHelper.openDatabase();
    }

    public void close() {
        dbHelper.closeDatabase();
    }

    /**
     * Inserts a new row on every call without looking for an existing one. The returned object
     * carries the generated row id.
     */
    public PAACategory createPAACategoryIfDoentExists(String label, int type_id, int cat_id, String other_fields, int parent_id, boolean has_children) {
        ContentValues values = new ContentValues();

        values.put("label", label);
        values.put("type_id", type_id);
        values.put("cat_id", cat_id);
        values.put("other_fields",other_fields);
        values.put("parent_id",parent_id);
        values.put("has_children",has_children ? 1: 0);

        // insert returns -1 when the row can't be written, and that -1 becomes the returned
        // object's id.
        long _id = database.insert(TABLE_PAACATEGORY, null, values);

        return new PAACategory((int) _id, label, type_id, cat_id, other_fields,parent_id,has_children);
    }

    public PAACategory getPAACategory(int id) {
        Cursor cursor = database.query(TABLE_PAACATEGORY,
                COLUMN_NAMES, " id = ?",
                new String[] { String.valueOf(id) }, null, null, null, null);
        return cursor2paaCat(cursor);
    }

    /**
     * Builds a PAACategory from the first row and closes the cursor on both paths; returns null
     * when there is no row.
     */
    private PAACategory cursor2paaCat(Cursor cursor){
        PAACategory category;
        if (cursor.moveToFirst() && cursor.getCount() != 0) {
            cursor.moveToFirst();
            // Integer columns are read as text and parsed, so a stored value must be a decimal
            // integer.
            int id = Integer.parseInt(cursor.getString(0));
            String label = cursor.getString(1);
            int type_id= Integer.parseInt(cursor.getString(2));
            int cat_id= Integer.parseInt(cursor.getString(3));
            String other_fields = cursor.getString(4);
            int parent_id= Integer.parseInt(cursor.getString(5));
            boolean has_children= Integer.parseInt(cursor.getString(6))== 1;

            category = new PAACategory(id, label,type_id,cat_id,other_fields,parent_id,has_children);
            cursor.close();
        } else {
            cursor.close();
            return null;
        }
        return category;
    }

    /**
     * The int id is concatenated into the WHERE clause, which matches at most the one row with
     * that primary key.
     */
    private void setHasChildren(int id) {
        ContentValues args = new ContentValues();
        args.put("has_children", 1);

        database.update(TABLE_PAACATEGORY, args, "id=" + id, null);
    }

    /**
     * Only the fields after the id are passed on, so paa_cat's own id is never stored.
     */
    public PAACategory createPAACategoryIfDoentExists(PAACategory paa_cat){
        return createPAACategoryIfDoentExists(paa_cat.getLabel(),paa_cat.getType_id(),paa_cat.getCat_id(),paa_cat.getOther_fields(),paa_cat.getParent_id(),paa_cat.has_children());
    }

    /**
     * Returns the direct children of the row whose id is parent_id, in query order, or an empty
     * array when there are none; -1 returns the Types.
     */
    public PAACategory[] getPaaCats(int parent_id){
        Cursor c = database.query(TABLE_PAACATEGORY, COLUMN_NAMES, "parent_id=?", new String[]{String.valueOf(parent_id)}, null, null, null, null);

        PAACategory[] paaCats = new PAACategory[c.getCount()];

        if (c.moveToFirst()) {
            for (int i = 0; i < c.getCount(); i++) {
                int id = Integer.parseInt(c.getString(0));
                String label = c.getString(1);
                int type_id = Integer.parseInt(c.getString(2));
                int cat_id = Integer.parseInt(c.getString(3));
                String other_fields=c.getString(4);
                int _parent_id =Integer.parseInt(c.getString(5));
                boolean has_children= Integer.parseInt(c.getString(6))==1;

                paaCats[i] = new PAACategory(id, label,type_id,cat_id,other_fields,_parent_id,has_children);

                c.moveToNext();
            }
        }
        c.close();
        return paaCats;
    }

    /**
     * Expects a top-level object with error_code and data. A non-"0" error_code stops before any
     * write, but only if it comes before data in the stream. Returns true when data replaced the
     * stored rows; on any failure the old rows stay.
     */
    public boolean createPaaCatsFromReader(JsonReader reader){
        boolean stored = false;
        try {
            reader.beginObject();
            // Both maps outlive one key so that Categories can find their type and Makes their
            // category. If Categories comes before Types, or Makes before Categories, the earlier
            // map is still null.
            HashMap<Integer, PAACategory> categories = null;
            HashMap<Integer, PAACategory> types = null;
            while(reader.hasNext()){
                String name = reader.nextName();
                if (name.equals("error_code")) {
                    // JsonReader.nextString also accepts a JSON number, so both 0 and "0" pass.
                    if (!reader.nextString().equals("0")) {
                        reader.close();
                        return false;
                    }
                } else if (name.equals("data")) {
                    reader.beginObject();
                    long start = System.currentTimeMillis();
                    // The old rows are deleted, and Types, Categories and Makes written, in one
                    // transaction. Any exception skips setTransactionSuccessful, so the whole sync
                    // rolls back and false is returned.
                    database.beginTransaction();
                    try {
                        // The delete is inside the transaction, so a failed sync keeps the old
                        // rows.
                        deleteAllCats();
                        while(reader.hasNext()) {
                            String name2 = reader.nextName();
                            if (name2.equals("Types")) {
                                types = createPaaTypes(reader);
                            } else if (name2.equals("Categories")) {
                                categories = createPaaCats(reader, types);
                            } else if (name2.equals("Makes")) {
                                createPaaMakes(reader, categories);
                            } else {
                                reader.skipValue();
                            }
                        }
                        database.setTransactionSuccessful();
                        stored = true;
                    } catch (Exception e){
                        Crashlytics.logException(e);
                        Log.e("exception on sync paa");
                    } finally {
                        database.endTransaction();
                        long end = System.currentTimeMillis();
                        long passedTime = end - start;
                        // Integer division: 2500 ms logs as 2.
                        Log.i("end, seconds: " + passedTime / 1000);
                    }
                    reader.close();
                    // Returns as soon as data is read, so any top-level keys after it are never
                    // read.
                    return stored;
                } else {
                    reader.skipValue();
                }
            }
            // Reached only when there is no data key, in which case stored stays false.
            reader.endObject();
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                reader.close();
            } catch (IOException ignored) {
            }
        }
        return stored;
    }

    public HashMap<Integer, PAACategory> createPaaTypes(JsonReader reader) throws IOException{
        reader.beginArray();
        HashMap<Integer, PAACategory> types = new HashMap<>();
        while(reader.hasNext()) {
            // These defaults go into the row when id or name is missing or parsing fails.
            int id = -1;
            String label = "";
            try {
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("id")) {
                        id = reader.nextInt();
                    } else if (name.equals("name")) {
                        label = reader.nextString();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } catch (Exception ex){
                Crashlytics.logException(ex);
                Log.e("PAACategorySql", "[createPaaTypes] " + id + "/" + label + " :: " + ex.getMessage());
                // Skips the rest of the failed object, so the loop goes on with the next one.
                while (reader.hasNext()) {
                    reader.skipValue();
                }
                reader.endObject();
            }
            // A row is inserted even after a failed parse. The JSON id goes into type_id, while
            // cat_id and parent_id stay -1, which makes Types the top-level rows.
            PAACategory paaCategory = new PAACategory(-1, label, id, -1, "", -1, false);
            paaCategory = createPAACategoryIfDoentExists(paaCategory);
            // The map is keyed by JSON type id. A repeated id inserts a second row, but only the
            // later one stays in the map.
            types.put(paaCategory.getType_id(), paaCategory);
        }
        reader.endArray();
        return types;
    }

    public HashMap<Integer, PAACategory> createPaaCats(JsonReader reader, HashMap<Integer, PAACategory> types) throws IOException{
        reader.beginArray();
        HashMap<Integer, PAACategory> categories = new HashMap<>();
        while(reader.hasNext()){
            int id = -1;
            String label = "";
            int type_id = -1;
            int parent_id = -1;
            try {
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("id")) {
                        id = reader.nextInt();
                    } else if (name.equals("name")) {
                        label = reader.nextString();
                    } else if (name.equals("type_id")) {
                        // type_id is what links this category to a Types row.
                        type_id = reader.nextInt();
                    } else if (name.equals("parent_id")) {
                        // the parent comes from the type, not from the JSON value
                        reader.nextInt();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } catch (Exception ex){
                Crashlytics.logException(ex);
                Log.e("PAACategorySql", "[createPaaCats] " + id + "/" + label + " :: " + ex.getMessage());
                // Skips the rest of the failed object, so the loop goes on with the next one.
                while (reader.hasNext()) {
                    reader.skipValue();
                }
                reader.endObject();
            }
            // The parent is the type's generated row id. For example, if type 3 was stored as row
            // 12, a category with type_id 3 gets parent_id 12. An unknown or missing type leaves
            // parent_id at -1.
            if(types != null && types.containsKey(type_id)) {
                PAACategory c = types.get(type_id);
                parent_id = c.getId();
                // The in-memory flag lets the database update run once per type, not once per
                // category.
                if(!c.has_children()) {
                    c.setHas_children(true);
                    setHasChildren(c.getId());
                }
            }
            // The JSON category id goes into cat_id, and the row id is generated.
            PAACategory paaCategory = new PAACategory(-1, label, type_id, id, "", parent_id, false);
            paaCategory = createPAACategoryIfDoentExists(paaCategory);
            // Keyed by JSON category id, which is the number the Makes arrays refer to.
            categories.put(paaCategory.getCat_id(), paaCategory);
        }
        reader.endArray();
        return categories;
    }

    public void createPaaMakes(JsonReader reader, HashMap<Integer, PAACategory> categories) throws IOException{
        reader.beginArray();
        while (reader.hasNext()) {
            int id = -1;
            String label = "";
            try {
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("id")) {
                        id = reader.nextInt();
                    } else if (name.equals("name")) {
                        label = reader.nextString();
                    } else if (name.equals("categories")) {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            int cat_id = reader.nextInt();
                            // Make ids that don't match a category, or a null map, are logged and
                            // skipped.
                            PAACategory paa_cat = categories != null ? categories.get(cat_id) : null;
                            if(paa_cat == null) {
                                Log.e("PAACategorySql", "[createPaaMakes] " + id + "/" + label);
                                continue;
                            }
                            if (paa_cat != null) {
                                String other_fields = "";
                                if (!paa_cat.has_children()) {
                                    paa_cat.setHas_children(true);
                                    setHasChildren(paa_cat.getId());
                                }

                                // Stores the make's JSON id as text under make_name; for example,
                                // id 42 gives [{"make_name":"42"}].
                                other_fields = "[{\"make_name\":\"" + id + "\"}]";
                                // One row is inserted per listed category, with that category's
                                // row id as parent and its type_id. The cat_id passed as id is not
                                // stored.
                                PAACategory cat_to_create = new PAACategory(cat_id, label, paa_cat.getType_id(), cat_id, other_fields, paa_cat.getId(), false);
                                createPAACategoryIfDoentExists(cat_to_create);
                            }
                        }
                        reader.endArray();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } catch (Exception ex){
                Log.e("PAACategorySql", "[createPaaMakes] " + id + "/" + label + " :: " + ex.getMessage());
                Crashlytics.logException(ex);
                // Skips the rest of the failed object, leaving its categories array first when the
                // failure came from inside it, so the loop goes on with the next make.
                while (reader.hasNext()) {
                    reader.skipValue();
                }
                if (reader.peek() == JsonToken.END_ARRAY) {
                    reader.endArray();
                    while (reader.hasNext()) {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            }
        }
        reader.endArray();
    }

    public void deleteAllCats() {
        // An empty WHERE clause makes SQLiteDatabase.delete remove every row.
        database.delete(TABLE_PAACATEGORY,"",new String[]{});
    }
}
