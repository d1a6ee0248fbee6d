/*
 * Keeps the dealer's leads in the lead table and, with LeadReplySql, their messages in lead_reply.
 * It imports leads from a JSON stream and answers the list queries. A lead row has two ids: id
 * from the feed, which most lookups use, and internal_id, which SQLite assigns. The unread figures
 * come from n_replies, which LeadReplySql.insertLeadReply raises for each unanswered question and
 * setAsReplied resets to 0. Import runs createPaaLeadsFromReader, then leadFromReaderAux for each
 * lead, then insertLead and the static reply inserts, all in one transaction on the handle set by
 * open().
 */
package pt.taltero.adlabdealer.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import pt.taltero.adlabdealer.models.Ad;
import pt.taltero.adlabdealer.models.Lead;
import pt.taltero.adlabdealer.models.LeadReply;
import pt.taltero.adlabdealer.utils.SQLiteHelper;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.lib.util.Log;
import pt.taltero.lib.util.UtilSQLite;

public class LeadSql {
	private static final String TAG = "LeadSql - ";

	private AdlabdealerSqlHelper dbHelper;
	private SQLiteDatabase mDatabase;
	/**
	 * Used only to read the saved user id from shared preferences in getAllLeadsAndAd.
	 */
	private Context c;
	/**
	 * Initialize the local bd
	 * 
	 * @param context
	 */
	public LeadSql(Context context) {
		dbHelper = AdlabdealerSqlHelper.getInstance(context);
		c = context;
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
		String sql = "CREATE TABLE lead";
		sql += " (id INTEGER";
		sql += ",ad_id INTEGER";
		sql += ",author_name VARCHAR";
		sql += ",email VARCHAR";
		sql += ",n_replies INTEGER";
		sql += ",createdon DATETIME";
		sql += ",owner_id INTEGER";
		// internal_id is the primary key and is assigned by SQLite. The schema puts no uniqueness
		// rule on id.
		sql += ", internal_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL";
		
		sql += ");";
		return sql;
	}
	
	public static String getDropTableSQL() {
		return "DROP TABLE IF EXISTS lead";
	}
	
	/**
     * Returns all the entries as cursor
     * No filter implemented at this Sql level 
     */
    public Cursor getAllLeadsCursor() {
        String sqlQuery = "SELECT * FROM lead ORDER BY id DESC";        
        return SQLiteHelper.query(mDatabase, sqlQuery);
    }
    
    public Cursor getAllLeadsByUserId(int owner_id) {
    	// The inner join with Ad drops leads whose ad is not stored locally. Grouping by ad_id
    	// gives one row per ad. unreplied sums n_replies over that ad's leads, and the other lead
    	// columns come from one lead of the group. Example: leads with n_replies 1, 0 and 2 on ad
    	// 7 give one row with unreplied 3.
    	String sqlQuery = "SELECT l.id, l.ad_id, l.author_name, l.email, l.n_replies, " +
    			"l.createdon, l.internal_id, l.owner_id, sum(l.n_replies) as unreplied ";  
    	sqlQuery += " FROM lead l, Ad a "; 
    	sqlQuery += " where l.ad_id = a.id and l.owner_id = "+owner_id; 
    	sqlQuery += " group by l.ad_id "; 
    	sqlQuery += " order by unreplied desc, l.createdon desc "; 
	   
	    return SQLiteHelper.query(mDatabase, sqlQuery);
    }
    
    public Cursor getLeadByLeadId(int lead_id) {
    	// Joining lead_reply means a lead with no replies returns no row, and getLeadAndAd then
    	// yields null. Grouping by l.id folds the one-row-per-reply result back into one row, and
    	// unreplied is just this lead's n_replies.
    	String sqlQuery = "SELECT l.id, l.ad_id, l.author_name, l.email, l.n_replies, " +
    			"l.createdon, l.internal_id, l.owner_id, l.n_replies as unreplied  ";  
    	sqlQuery += " FROM lead l, lead_reply lr "; 
    	sqlQuery += " where l.id = lr.lead_id and l.id = "+lead_id; 
    	sqlQuery += " group by l.id "; 
    	sqlQuery += " order by unreplied desc, l.createdon desc "; 
	   
	    return SQLiteHelper.query(mDatabase, sqlQuery);
    }
    
    public Cursor getLeadsWithUnreadsAndLastDate(int ad_id) {
    	// One row per author email on this ad. createdon is the latest reply time. unreplied sums the
    	// author's leads on this ad, each counted once whatever its number of replies.
    	String sqlQuery = "SELECT max(lr.createdon) as createdon, l.internal_id, l.id, l.ad_id, l.author_name, l.email, l.owner_id, (SELECT sum(n_replies) FROM lead WHERE email = l.email AND ad_id = l.ad_id) as unreplied ";  
    	sqlQuery += " FROM lead l, lead_reply lr "; 
    	// The inner join on lead_reply leaves out leads that have no reply rows.
    	sqlQuery += " where l.ad_id = "+ad_id+" and l.id = lr.lead_id "; 
    	sqlQuery += " group by l.email "; 
    	sqlQuery += " order by unreplied desc, createdon desc"; 
    		    
	    return SQLiteHelper.query(mDatabase, sqlQuery);
    }
    
    public ArrayList<Lead> getAllLeadsAndAd() {
    	SharedPreferences prefs = c.getSharedPreferences("pt.taltero.adlabdealer",
				Context.MODE_PRIVATE);
    	// The value is -1 when no user id has been saved. The query then matches only leads stored
    	// with owner_id -1, which is the value leadFromReaderAux uses when the feed has no
    	// owner_id.
    	int owner_id = prefs.getInt("pt.taltero.adlabdealer.userid", -1);
        return buildLeadsAndAdArrayList(getAllLeadsByUserId(owner_id), true);
    }
    
    public ArrayList<Lead> getAllLeadsWithUnreadsAndLastDate(int ad_id) {
        return buildLeadsAndAdArrayList(getLeadsWithUnreadsAndLastDate(ad_id), false);
    }
    
    public Lead getLeadAndAd(int lead_id) {
    	return buildLeadAndAd(getLeadByLeadId(lead_id));
    }
    
    public int getUnreadByAdId(int ad_id) {
    	// count() returns one row, so moveToFirst succeeds, and an ad with no unviewed replies
    	// gives 0.
    	String sqlquery = "SELECT count(lr.id) as unread ";
    	sqlquery += " FROM lead l, lead_reply lr "; 
    	sqlquery += " where l.id = lr.lead_id and lr.viewed = 0 and l.ad_id = "+ad_id;

    	Cursor c = SQLiteHelper.query(mDatabase, sqlquery);
    	c.moveToFirst();
    	
    	int unread = UtilSQLite.getInt(c, "unread");
    	c.close();

    	return unread;
    }
	
    /**
     * Returns all the entries
     * No filter implemented at this Sql level 
     */
    public ArrayList<Lead> getAllLeads() {
        return buildLeadArrayList(getAllLeadsCursor());
    }
    
    /**
     * Returns the lead specified by its id
     * No filter implemented at this Sql level 
     */
    public Lead getLead(int leadId) {
        String sqlQuery = "SELECT * FROM lead"
        		+ " WHERE id="+leadId;
        Cursor c = SQLiteHelper.query(mDatabase, sqlQuery);
        // Only the first matching row is built, since id is not unique in the schema.
        if (SQLiteHelper.isCursorEmpty(c)) {
            c.close();
            return null;
        }
        Lead lead = buildLead(c);
        c.close();
        return lead;
    }
	
    /**
     * Returns the lead specified by author(email) and ad id
     * No filter implemented at this Sql level 
     */
    public Lead getLead(String email, int ad_id) {
        String sqlQuery = "SELECT * FROM lead"
        		+ " WHERE email="+DatabaseUtils.sqlEscapeString(String.valueOf(email))+" and ad_id = "+ad_id;

        Cursor c = SQLiteHelper.query(mDatabase, sqlQuery);
        if (SQLiteHelper.isCursorEmpty(c)) {
            c.close();
            return null;
        }
        Lead lead = buildLead(c);
        c.close();
        return lead;
    }
    
	public Lead insertLead(Lead d) {
		ContentValues values = new ContentValues();
		
		// Leads are deduplicated on email and ad, not on id. If a match exists, the incoming lead
		// is dropped and the stored one is returned.
		Lead l = getLead(d.getEmail(), d.getAdId());		
			
		if (l != null) {
			Log.i(TAG+"Record with id: "+d.getId()+" already exists! Will not insert");
		} else { 
			values.put("id", d.getId());			
			values.put("ad_id", d.getAdId());			
			values.put("author_name", d.getAuthorName());
			values.put("email", d.getEmail());
			
			values.put("n_replies", d.getNreplies());
			values.put("owner_id", d.getOwnerId());			
			values.put("createdon", Util.dateToString(d.getCreatedOn()));
			
			mDatabase.insert("lead", null, values);
			Log.i(TAG+"Record with id: "+d.getId()+" inserted!");		
			
			// The row is read back so the returned Lead carries the internal_id SQLite just
			// assigned.
			l = getLead(d.getEmail(), d.getAdId());
		}
		return l;
	}
    
	public ArrayList<Lead> getAllLeadFromAd(int adId) {
		String sqlQuery = "SELECT * FROM lead WHERE ad_id="+adId;        
        Cursor c = SQLiteHelper.query(mDatabase, sqlQuery);
        ArrayList<Lead> ret = buildLeadArrayList(c);
        c.close();
        return ret;
	}
	
	/**
	 * Runs inside the import transaction in createPaaLeadsFromReader, so if reading fails both
	 * deletes roll back with the batch.
	 */
	public void deleteAllUserLeads() {
		mDatabase.delete("lead", "", null);
		mDatabase.delete("lead_reply", "", null);
	}
	
	 /**
     * Build an ArrayList with all the data from the cursor
     * @param c : Leads' cursor
     * @return ArrayList with all the data wrapped in Lead objects
     */
    private ArrayList<Lead> buildLeadArrayList(Cursor c) {
        ArrayList<Lead> leads = new ArrayList<Lead>();

        if (c.moveToFirst()) {
            do {
                Lead d = buildLead(c);
                leads.add(d);
            } while (c.moveToNext());
        }
        
        c.close();
        return leads;
    }
    
    /**
     * When with_ad is true, each row's Ad is also loaded through AdSql.getAd on the same handle.
     * The cursor must have an unreplied column, which both queries that feed this method select.
     */
    private ArrayList<Lead> buildLeadsAndAdArrayList(Cursor c, boolean with_ad) {
        ArrayList<Lead> leads = new ArrayList<Lead>();

        if (c.moveToFirst()) {
            do {
            	Lead d = buildLead(c);
            	
            	int unreplied = UtilSQLite.getInt(c, "unreplied");
            	d.setUnread(unreplied);
            	if (with_ad){
	            	Ad ad = AdSql.getAd(d.getAdId(), mDatabase);
	            	
					d.setAd(ad);
            	}
				leads.add(d);
            } while (c.moveToNext());
        }
        
        c.close();
        return leads;
    }
    
    private Lead buildLeadAndAd(Cursor c) {
        Lead d = null;
        
        // Only the first row is used, and an empty cursor gives null. The cursor is closed either
        // way.
        if (c.moveToFirst()) {
        	d = buildLead(c);
        	
        	int unreplied = UtilSQLite.getInt(c, "unreplied");
        	d.setUnread(unreplied);
        	
        	Ad ad = AdSql.getAd(d.getAdId(), mDatabase);
			d.setAd(ad);
        }
        
        c.close();
        return d;
    }
    
    /**
     * Build an Lead Object based on the data from the cursor
     * @param c : Leads' cursor
     * @return Lead
     */
    private Lead buildLead(Cursor c) {        
        // Reads the current row by column name. n_replies is not read here; callers that select
        // unreplied set the unread figure separately.
        int internalId = UtilSQLite.getInt(c, "internal_id");
        
    	int id = UtilSQLite.getInt(c, "id");
        
        int adId = UtilSQLite.getInt(c, "ad_id");
        
        String authorName = UtilSQLite.getString(c, "author_name");
        String email = UtilSQLite.getString(c, "email");
        
        int owner_id = UtilSQLite.getInt(c, "owner_id");
                
        String createdOnString = UtilSQLite.getString(c, "createdon");
        Date createdOn = Util.stringToDate(createdOnString);
            
        return new Lead(id, adId, authorName, email, createdOn, internalId, owner_id);
    }
	
	
    public void markLeadsRead(String email, int ad_id) {
    	String sql = " UPDATE lead_reply ";
    	sql += " SET viewed = 1 ";
    	// Sets viewed on the replies of the lead found by email and ad, so getUnreadByAdId no
    	// longer counts them.
    	sql += " WHERE lead_id =  (SELECT id";
    	sql += " FROM lead ";
    	sql += " WHERE email = "+DatabaseUtils.sqlEscapeString(String.valueOf(email))+"  ";
    	sql += " AND ad_id = \""+ad_id+"\" ";
    	sql += " ) ";
    	
    	mDatabase.execSQL(sql);
    }
    
    /**
     * Static so LeadReplySql can call it on its own handle. Setting 0 takes this lead out of the
     * unreplied sums used for ordering.
     */
    public static void setAsReplied(int lead_id, SQLiteDatabase db){
    	String sql = " UPDATE lead ";
    	sql += " SET n_replies = 0 ";
    	sql += " WHERE id = "+lead_id;
    	
    	db.execSQL(sql);
    }
    
    public void deleteLeadAndReplies(int lead_id) {
    	// The two deletes run as separate statements. Replies are matched by the feed id.
    	String sql = "DELETE FROM lead WHERE id = "+lead_id;
    	mDatabase.execSQL(sql);
    	
    	sql = "DELETE FROM lead_reply WHERE lead_id = "+lead_id;
    	mDatabase.execSQL(sql);

    }
    
    public void createPaaLeadsFromReader(JsonReader reader) {
		try {
			long start, end, passedTime;
			
			// Expects a top-level object holding error_code and data, where data holds a leads
			// array; other keys are skipped.
			reader.beginObject();

			while(reader.hasNext()){
				String name = reader.nextName();
				if (name.equals("error_code")) {
					
					String error_code = reader.nextString();
					// A nonzero error_code closes the reader and returns. This check only applies
					// when error_code comes before data in the stream, because the leads are
					// stored as soon as data is reached.
					if (!error_code.equals("0")) {
						reader.close();
						return;
					}
				} else if(name.equals("data")){
					reader.beginObject();
					
					start = System.currentTimeMillis();
					while(reader.hasNext()){
						name = reader.nextName();

						if (name.equals("leads")) {
							reader.beginArray();

							Log.i("begin leads");

							// All leads are removed first, so the table holds only this response, and
							// the removal and the new leads go in one transaction: readers never see the
							// table empty. Any exception while reading rolls back the whole batch and is
							// only logged.
							mDatabase.beginTransaction();
							try {
								deleteAllUserLeads();
								while (reader.hasNext()) {
									leadFromReaderAux(reader);
								}
								mDatabase.setTransactionSuccessful();
							} catch (Exception e){
								Log.i("exception read leads");
							} finally {
								mDatabase.endTransaction();
								end = System.currentTimeMillis();
								passedTime = end - start;

								Log.i("end, seconds: " + (passedTime / 1000));
							}
							
							// Returns straight after the leads array, so any keys after it in data
							// or the top-level object are never read.
							reader.close();
							return;
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
			reader.close();
			
			return;

		} catch (IOException e) {
			// An I/O error before the leads array leaves the database untouched. Inside the array,
			// such errors are caught by the transaction block above instead.
			e.printStackTrace();
			try {
				reader.close();
			} catch (IOException closeException) {
				closeException.printStackTrace();
			}
		}

	}

	/**
	 * Reads one lead object and stores the lead, then its question as a non-dealer reply. If the
	 * feed marks the lead replied, it also stores the answer as a viewed dealer reply from Me.
	 * JSON keys map as ref_id to ad_id, senton to createdon and visited to viewed. Missing keys
	 * keep the defaults: -1 ids, empty strings and the current time.
	 */
	private void leadFromReaderAux(JsonReader reader)
			throws IOException {

		int id = -1;
		int ad_id = -1;
		String author = "";
		String email = "";
		Date createdOn = new Date();
		int internal_id = -1;
		int owner_id = -1;
		
		String msg = "";
		boolean viewed = false;
		
		boolean replied = false;
		String answer = "";
		Date answeron = new Date();
		
		reader.beginObject();

		while (reader.hasNext()) {

			String name = reader.nextName();

			if (name.equals("id")) {
				id = reader.nextInt();
			} else if (name.equals("ref_id")) {
				ad_id = reader.nextInt();
			} else if (name.equals("name")) {
				author = reader.nextString();
				
			} else if (name.equals("email")) {
				email = reader.nextString();
				
			} else if (name.equals("senton")) {
				createdOn = Util.stringToDate(reader.nextString());
				
			} else if (name.equals("msg")) {
				msg = reader.nextString();
			} else if (name.equals("visited")) {
				if(reader.nextInt()==1){
					viewed = true;
				} else {
					viewed = false;
				}
			}
			else if(name.equals("replied")){
				if(reader.nextInt()==1){
					replied = true;
				} else {
					replied = false;
				}
				
			} else if(name.equals("answer")){
				answer = reader.nextString();
				
			} else if(name.equals("answeron")){
				answeron = Util.stringToDate(reader.nextString());
				
			} else if(name.equals("owner_id")){
				owner_id = reader.nextInt();
			}else {
				reader.skipValue();
			}
		}

		// internal_id -1 is not written, because insertLead leaves that column to SQLite.
		Lead l = new Lead(id, ad_id, author, email, createdOn, internal_id, owner_id);
		l = insertLead(l);
		
		// The question is tied to l.getId(), the stored lead's feed id. Example: leads 5 and 9
		// from the same email on ad 3, neither replied, leave one lead row with id 5 and two
		// questions with lead_id 5. n_replies is raised once for each question.
		LeadReply lr_question = new LeadReply(-1, l.getId(), author, msg, createdOn, viewed, false);
		// Passing replied false raises n_replies by one, while true leaves it alone. The answer
		// insert below also passes true, so a replied lead adds two rows and no count.
		LeadReplySql.insertLeadReply(lr_question, replied, mDatabase);
		
		if(replied){
			LeadReply lr_reply = new LeadReply(-1, l.getId(), "Me", answer, answeron, true, true);
			LeadReplySql.insertLeadReply(lr_reply, replied, mDatabase);
		}
		
		reader.endObject();
	}
}
