/*
 * Keeps sequence rows, each a type id, category id, subcategory id and a comma-joined list of form
 * ids, in one SQLite table reached through the shared helper. open() must run before any other
 * instance method, since it sets the database handle they all use. createPaaSeqsFromReader streams
 * a sync response and, inside one transaction, empties the table and inserts one row per array
 * element through paaFromReaderAux. getPAASequenceIds later reads the stored form id list back for
 * a type and category.
 */
package pt.taltero.adlabdealer.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

import pt.taltero.lib.util.Log;

public class PAASequenceSql {
    public static String TABLE_PAASEQUENCE = "PAASequence";

    /**
     * id is an INTEGER PRIMARY KEY and is never given on insert, so SQLite assigns it; formids
     * holds text such as "3,7,12".
     */
    public static String PAASEQUENCE_CREATE = "create table "
            + TABLE_PAASEQUENCE + "(id INTEGER PRIMARY KEY, type_id INTEGER, cat_id INTEGER, subcat_id INTEGER, formids TEXT);";
    public static String PAASEQUENCE_DROP = "DROP TABLE IF EXISTS "
            + TABLE_PAASEQUENCE;
    public static String[] COLUMN_NAMES = new String[]{"id", "type_id", "cat_id", "subcat_id", "formids"};
    private SQLiteDatabase database;
    private AdlabdealerSqlHelper dbHelper;

    public PAASequenceSql(Context context) {
        dbHelper = AdlabdealerSqlHelper.getInstance(context);
    }

    public void open() throws SQLException {
        database = dbHelper.openDatabase();
    }

    public void close() {
        dbHelper.closeDatabase();
    }

    /**
     * Each call inserts one new row without looking up an existing one, so the table stays free of
     * repeats only because createPaaSeqsFromReader empties it first.
     */
    public void createPAASequenceIfDoentExists(
            int type_id, int cat_id, int subcat_id, String formids) {

        ContentValues values = new ContentValues();

        values.put("type_id", type_id);
        values.put("cat_id", cat_id);
        values.put("subcat_id", subcat_id);
        values.put("formids", formids);

        database.insert(TABLE_PAASEQUENCE, null, values);
    }

    /**
     * Returns the formids text of the first row matching both ids, or null when none matches;
     * subcat_id is not filtered and no order is given, so with several rows for one type and
     * category the row returned is whichever the query yields first.
     */
    public String getPAASequenceIds(int type_id, int cat_id) {
        Cursor c = database.query(TABLE_PAASEQUENCE, COLUMN_NAMES, " type_id = ? and cat_id = ?",
                new String[]{String.valueOf(type_id), String.valueOf(cat_id)}, null, null, null, null);

        String result = null;

        if (c.moveToFirst()) {
            if (c.getCount() != 0) {

                c.moveToFirst();
                result = c.getString(4);
                c.close();
            } else {
                c.close();
            }
        } else {
            c.close();
        }

        return result;
    }

    /**
     * Reads a response of the form {error_code, data: {PAA_sequence: [...]}}. Any error_code other
     * than "0" closes the reader and writes nothing. Returns true when the array replaced the
     * stored rows.
     */
    public boolean createPaaSeqsFromReader(JsonReader reader) {
        boolean stored = false;
        try {
            reader.beginObject();
            while (reader.hasNext()) {

                String name = reader.nextName();
                if (name.equals("error_code")) {
                    // nextString also accepts a JSON number, so both "0" and 0 pass. This field
                    // stops the write only if it comes before data in the stream; if data comes
                    // first, its rows are stored before error_code is read.
                    if (!reader.nextString().equals("0")) {
                        reader.close();
                        return false;
                    }
                } else if (name.equals("data")) {

                    reader.beginObject();
                    long time_before_sync = System.currentTimeMillis();

                    while (reader.hasNext()) {
                        name = reader.nextName();
                        if (name.equals("PAA_sequence")) {
                            reader.beginArray();
                            Log.i("begin");
                            // The old rows are deleted and all rows of the array written in one
                            // transaction. An exception inside rolls back the delete and every
                            // insert from this array, and false is returned.
                            this.database.beginTransaction();
                            try {
                                deleteAllSeqs();
                                while (reader.hasNext()) {
                                    paaFromReaderAux(reader);
                                }
                                this.database.setTransactionSuccessful();
                                stored = true;
                            } catch (Exception e) {
                                Log.i("exception on sync paa");
                            } finally {
                                this.database.endTransaction();
                                long time_after_sync = System.currentTimeMillis();
                                long duration = time_after_sync - time_before_sync;
                                Log.i("end, seconds: " + (duration / 1000));
                            }
                            // The reader is closed without consuming the rest of data or the outer
                            // object, since nothing after the array is needed.
                            reader.close();
                            return stored;
                        } else {
                            reader.skipValue();
                        }
                    }
                    // Reached only when data holds no PAA_sequence array, which leaves the table
                    // unchanged and the result false.
                    reader.endObject();
                } else {
                    reader.skipValue();
                }
            }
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

    /**
     * Reads one array element and inserts it. A missing TypeID, CatID or SubCatID is stored as -1
     * and a missing FormIDs as an empty string, and a repeated key keeps its last value. A
     * non-integer id makes nextInt throw, and the caller's catch then rolls the transaction back.
     */
    private void paaFromReaderAux(JsonReader reader) throws IOException {
        int type_id = -1;
        int cat_id = -1;
        int subcat_id = -1;
        String formids = "";
        reader.beginObject();
        while (reader.hasNext()) {


            String name = reader.nextName();
            if (name.equals("TypeID")) {
                type_id = reader.nextInt();
            } else if (name.equals("CatID")) {
                cat_id = reader.nextInt();
            } else if (name.equals("SubCatID")) {
                subcat_id = reader.nextInt();
            } else if (name.equals("FormIDs")) {
                // Joins the array with commas and no spaces: ["3","7","12"] gives "3,7,12", [5]
                // gives "5" and [] gives "".
                String s = "";
                reader.beginArray();
                boolean coma = false;
                while (reader.hasNext()) {
                    if (coma) {
                        s += ",";
                    }
                    s += reader.nextString();
                    coma = true;
                }
                formids = s;
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        createPAASequenceIfDoentExists(type_id, cat_id, subcat_id, formids);

        reader.endObject();
    }

    /**
     * Called inside the sync transaction, so a failed sync restores the deleted rows on rollback.
     */
    public void deleteAllSeqs() {
        database.delete(TABLE_PAASEQUENCE, "", new String[]{});
    }

}
