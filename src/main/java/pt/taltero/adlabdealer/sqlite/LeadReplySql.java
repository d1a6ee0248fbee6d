/*
 * Stores the messages exchanged on a lead in the lead_reply table, one row per message with its
 * author, text, time, viewed flag and whether the dealer wrote it. Instance methods work on the
 * handle set by open(). The static insert takes its handle from the caller, so LeadSql can write
 * replies inside its own import transaction. Rows read back become LeadReply objects through
 * buildLeadReply, which reads the cursor's current row by column name; buildLeadReplyArrayList
 * walks a whole cursor and closes it.
 */
package pt.taltero.adlabdealer.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;

import pt.taltero.adlabdealer.models.Lead;
import pt.taltero.adlabdealer.models.LeadReply;
import pt.taltero.adlabdealer.utils.SQLiteHelper;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.lib.util.Log;
import pt.taltero.lib.util.UtilSQLite;

public class LeadReplySql {
	private static final String TAG = "LeadReplySQL - ";
	private AdlabdealerSqlHelper dbHelper;
	private SQLiteDatabase mDatabase;
	/**
	 * Initialize the local bd
	 * 
	 * @param context
	 */
	public LeadReplySql(Context context) {
		dbHelper = AdlabdealerSqlHelper.getInstance(context);
	}
	
	/**
	 * Open the local database
	 * @throws SQLException
	 */
	public void open() throws SQLException {
		mDatabase = dbHelper.openDatabase();
	}
	
	public void close() {
		dbHelper.closeDatabase();
	}
	
	public static final String getCreateTableSQL() {
		String sql = "CREATE TABLE lead_reply";
		sql += " (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL ";
		sql += ",lead_id INTEGER";
		sql += ",author_name VARCHAR";		
		sql += ",msg TEXT";
		// createdon defaults to the local time of the insert. insertLeadReply(Lead, String) relies
		// on this by leaving createdon out.
		sql += ",createdon DATETIME DEFAULT (datetime('now','localtime'))";
		sql += ",viewed INTEGER(1)";
		sql += ",is_dealer INTEGER(1)";		
		sql += ");";
		return sql;
	}
	
	public static String getDropTableSQL() {
		return "DROP TABLE IF EXISTS lead_reply";
	}
	
	/**
     * Returns all the entries as cursor
     * No filter implemented at this Sql level 
     */
    public Cursor getAllRepliesFromLeadCursor(int leadId) {
        // Rows come oldest first by createdon, and a lead with no replies gives an empty cursor.
        String sqlQuery = "SELECT * FROM lead_reply WHERE lead_id="+leadId+" ORDER BY createdon ASC";
        return SQLiteHelper.query(mDatabase, sqlQuery);
    }
    
    /**
     * Returns all the entries
     * No filter implemented at this Sql level 
     */
    public ArrayList<LeadReply> getAllRepliesFromLead(int leadId) {
        return buildLeadReplyArrayList(getAllRepliesFromLeadCursor(leadId));
    }
    
    /**
     * Returns the LeadReply specified by its id
     * No filter implemented at this Sql level 
     */
    public LeadReply getLeadReply(int replyId) {
        String sqlQuery = "SELECT * FROM lead_reply" 
        		+ " WHERE id="+replyId+" ORDER BY createdon ASC ";
        Cursor c = SQLiteHelper.query(mDatabase, sqlQuery);
        // id is the primary key, so at most one row matches; an empty result gives null.
        if (SQLiteHelper.isCursorEmpty(c)) {
            c.close();
            return null;
        }
        LeadReply reply = buildLeadReply(c);
        c.close();
        return reply;
    }
    
	public boolean insertLeadReply(LeadReply d) {
		ContentValues values = new ContentValues();
		boolean inserted;
		
		// Returns false without writing when a row already holds d.getId(). The insert below
		// leaves id out, so the new row gets the next autoincrement id rather than d.getId().
		LeadReply l = getLeadReply(d.getId());		
			
		if (l != null) {
			Log.i(TAG+"Record with id: "+l.getId()+" already exists! Will not insert");
			inserted = false;
		} else { 			
			values.put("lead_id", d.getLeadId());			
			values.put("author_name", d.getAuthorName());
			values.put("msg", d.getMsg());
			values.put("createdon", Util.dateToString(d.getCreatedOn()));
			values.put("viewed", d.isViewed());
			values.put("is_dealer", d.isDealer());
			
			mDatabase.insert("lead_reply", null, values);
			Log.i(TAG+"Record with id: "+d.getId()+" inserted!");		
			inserted = true;
		}
		return inserted;
	}
	
	/**
	 * Uses the caller's database and never opens or closes it, so it can run inside a transaction
	 * the caller holds.
	 */
	public static void insertLeadReply(LeadReply d, boolean d_replied, SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		
		// A reply stored with d_replied false raises the parent lead's n_replies by one. That is
		// the unreplied count LeadSql sums and sorts on, and LeadSql.setAsReplied resets it to 0.
		if (!d_replied) {
			String sql = "UPDATE  lead  SET n_replies = n_replies + 1 WHERE id = "+d.getLeadId();
			Log.i("query : "+sql);
			db.execSQL(sql);
		}

		values.put("lead_id", d.getLeadId());			
		values.put("author_name", d.getAuthorName());
		values.put("msg", d.getMsg());
		values.put("createdon", Util.dateToString(d.getCreatedOn()));
		values.put("viewed", d.isViewed());
		values.put("is_dealer", d.isDealer());

		db.insert("lead_reply", null, values);
		
		Log.i(TAG+"Record with id: "+d.getId()+" inserted!");			
		
	}
	
	public LeadReply insertLeadReply(Lead l, String msg) {
		LeadReply reply = null;
		ContentValues values = new ContentValues();		
		
		values.put("lead_id", l.getId());			
		values.put("author_name", "Me");
		values.put("msg", msg);
		values.put("viewed", 1);
		values.put("is_dealer", 1);
		
		// insert returns the new row id, or -1 on failure. Only on success is the lead marked
		// replied and the row read back, which picks up the default createdon. On failure the
		// method returns null and leaves the lead unchanged.
		long _id = mDatabase.insert("lead_reply", null, values);
		if (_id != -1) {
			LeadSql.setAsReplied(l.getId(), mDatabase);
			reply = getLeadReply((int)_id);
		}
		return reply;
	}
	
	/**
     * Build an ArrayList with all the data from the cursor
     * @param c : LeadReplies' cursor
     * @return ArrayList with all the data wrapped in LeadReply objects
     */
    private ArrayList<LeadReply> buildLeadReplyArrayList(Cursor c) {
        ArrayList<LeadReply> replies = new ArrayList<LeadReply>();

        if (c.moveToFirst()) {
            do {
                LeadReply reply= buildLeadReply(c);
                replies.add(reply);
            } while (c.moveToNext());
        }
        
        // The cursor is closed here, so callers must not use it afterwards.
        c.close();
        return replies;
    }
    
	/**
     * Build an LeadReply Object based on the data from the cursor
     * @param c : LeadReplies' cursor
     * @return LeadReply
     */
    private LeadReply buildLeadReply(Cursor c) {
    	// Reads only the cursor's current row. It neither moves nor closes the cursor, which stays
    	// the caller's to close.
    	LeadReply reply = new LeadReply();

        int id = UtilSQLite.getInt(c, "id");
        reply.setId(id);
        
        int leadId = UtilSQLite.getInt(c, "lead_id");
        reply.setLeadId(leadId);
        
        String authorName = UtilSQLite.getString(c, "author_name");
        reply.setAuthorName(authorName);
        
        String msg = UtilSQLite.getString(c, "msg");
        reply.setMsg(msg);
        
        String createdOnString = UtilSQLite.getString(c, "createdon");
        Date createdOn = Util.stringToDate(createdOnString);
        reply.setCreatedOn(createdOn);
        
        
        int viewedInt = UtilSQLite.getInt(c, "viewed");
        boolean viewed = Util.getBoolean(viewedInt);
        reply.setViewed(viewed);
        
        int isDealerInt = UtilSQLite.getInt(c, "is_dealer");
        boolean isDealer = Util.getBoolean(isDealerInt);
        reply.setDealer(isDealer);        
        
        return reply;
    }
	
}
