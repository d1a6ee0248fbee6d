/*
 * Keeps advertisements in a local SQLite table, with their attributes and photos in two companion
 * tables, and merges a streamed server listing into them. Rows are written from an Ad through
 * ContentValues and read back by column position in getAdFromCursor, which depends on the order of
 * COLUMN_NAMES. A bulk import runs createUserAdsFromReader, then createAdRecord for each record,
 * then syncAd, then createAdIfDoentExists, inside one transaction. It shares all_ads and
 * list_all_ad_ids so that server ids never seen in the listing are deleted at the end. The edited,
 * ready_to_sync, conflict, state and errors columns drive a one-ad-at-a-time upload queue through
 * getUserAdSync and the setters. open() must be called before any instance query, because it
 * assigns the database field they all use.
 */
package pt.taltero.adlabdealer.sqlite;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.taltero.adlabdealer.models.Ad;
import pt.taltero.adlabdealer.models.Ad_attr;
import pt.taltero.adlabdealer.models.Ad_photo;
import pt.taltero.adlabdealer.utils.PicassoBigCache;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.lib.util.Log;

/**
 * Integer-keyed HashMaps are used for the ad snapshot, so the lint rule suggesting SparseArray is
 * silenced for the whole class.
 */
@SuppressLint("UseSparseArrays")
public class AdSql   {
	
	private static final String TAG = "AdSql";
    /**
     * Stays null until open() runs; every non-static query and update in this class goes through
     * it.
     */
    private SQLiteDatabase database;
    /**
     * The shared helper instance owns the connection; open() and close() only ask it for the
     * database and hand it back.
     */
    private AdlabdealerSqlHelper dbHelper;

    // Database fields    
    
	public static String TABLE_ADS = "Ad";
	/**
	 * internal_id is an INTEGER PRIMARY KEY, so it aliases the rowid and is the value insert and
	 * replace return. id defaults to -1 for rows created locally, and the queries use "id <> -1"
	 * to pick out ads known to the server. type_id and cat_id are the only columns without a
	 * default.
	 */
	public static String ADS_CREATE = "create table " + TABLE_ADS + 
		"(" + "id integer default -1, " +
		"title text default \"\", " + 
		"adRef text default \"\"," + 
		"type text default \"\", " +
		"category text default \"\"," +
		"location text  default \"\", " +
		"photo text  default \"\"," +
		"details text  default \"\", " + 
		"priceOriginal text  default \"\"," + 
		"priceEuros text  default \"\", " + 
		"currency text  default \"\"," + 
		"startDate text  default \"\", " +
		"endDate text  default \"\", " +	
		"lastEdited text  default \"\"," + 
		"active integer  default 0, " +
		"user_active integer  default 0, " +
		"type_id integer, " + 
		"cat_id integer," + 
		"nviews integer  default 0, " + 
		"nphotos integer default 0, " + 
		"nleads integer default 0, " + 
		"internal_id INTEGER PRIMARY KEY," + 
		"lastEditedLocal text default \"\", " +
		"edited integer default 0, " + 
		"CurrencySymbol text default \"\"," + 
		"SearchString text default \"\", " + 
		"reviews integer  default 0, " + 
		"views integer  default 0, " + 
		"views_week integer  default 0, " +
		"views_map integer  default 0, " + 
		"contacts integer  default 0, " + 
		"displays integer  default 0, " +
		"displaysHL integer  default 0, " + 
		"displaysHP integer  default 0, " + 
		"DisplaysHPPremium integer  default 0, " + 
		"views_photo integer  default 0, " + 
		"url_click integer  default 0, " + 
		"print_click integer  default 0, " + 
		"print_phone integer  default 0, " + 
		"print_mobile integer  default 0, " + 
		"likes integer  default 0, " + 
		"performance integer  default 0, " + 
		"days_running integer  default 0, " + 
		"score integer  default 0, " + 
		"page integer default 0, " +
		"ready_to_sync integer default 0, "+
		"paa_valid integer default 0,"+
		"conflict integer default 0, " +
		"state integer default 0, " +
		"resolve integer default 0, " +
		"errors integer default 0" +
		");";
	
	public static String ADS_DROP = "DROP TABLE IF EXISTS " + TABLE_ADS;
	
	/**
	 * getAdFromCursor reads the 51 entries by index (0 is id, 14 is active, 21 is internal_id, 50
	 * is errors). A new column must therefore be appended here and read at the matching index
	 * there, and every query feeding that method must pass this array as its projection.
	 */
	public static String[] COLUMN_NAMES = {"id", "title", "adRef", "type", "category", "location", "photo", "details", "priceOriginal", "priceEuros", "currency",
		"startDate", "endDate", "lastEdited", "active", "user_active", "type_id", "cat_id", "nviews", "nphotos", "nleads", "internal_id", "lastEditedLocal", "edited", 
		"CurrencySymbol","SearchString", "reviews", "views", "views_week", "views_map", "contacts", "displays", "displaysHL", "displaysHP", "DisplaysHPPremium",
		"views_photo", "url_click", "print_click", "print_phone", "print_mobile", "likes", "performance", "days_running", "score", "page", "ready_to_sync", 
		"paa_valid", "conflict", "state", "resolve", "errors" };

    /**
     * Used to format prices in createAdIfDoentExists and to reach the image cache in syncAd.
     */
    Context c;

    /**
     * Only obtains the helper; no database is open until open() is called.
     */
    public AdSql(Context context) {
        dbHelper = AdlabdealerSqlHelper.getInstance(context);
        this.c = context;
    }

    /**
     * Assigns the handle used by all instance methods, including the ones the static helpers
     * receive as a parameter.
     */
    public void open() throws SQLException {
        database = dbHelper.openDatabase();
    }

    /**
     * Returns the connection to the shared helper; call open() again before further queries.
     */
    public void close() {
        dbHelper.closeDatabase();
    }


    /**
     * Writes with replace (INSERT OR REPLACE). If the ad already carries an internal_id, the row
     * with that primary key is overwritten; otherwise a new row is added. Then the ad's attributes
     * and photos are stored against the resulting rowid. Despite the name, an existing row is
     * replaced rather than left alone.
     */
    public void createAdIfDoentExists(Ad ad){ 
        	ContentValues values = new ContentValues();
        	// Leaving internal_id out when it is -1 lets SQLite assign a fresh rowid. A server ad
        	// with no local row therefore becomes a new row, not a row whose key is -1.
        	if(ad.getInternal_id()!=-1)
        		values.put("internal_id", ad.getInternal_id());
        	values.put("id", ad.getId());
        	values.put("title", ad.getTitle());
        	values.put("adRef", ad.getAdRef());
        	values.put("type", ad.getType());
        	values.put("category", ad.getCategory());
        	values.put("location", ad.getLocation());
        	values.put("details", ad.getDetails());
        	values.put("priceOriginal", ad.getPriceOriginal());
        	values.put("priceEuros", ad.getPriceEuros());
        	values.put("currency", ad.getCurrency());
        	values.put("startDate", Util.dateToString(ad.getStartDate()));
        	values.put("endDate", Util.dateToString(ad.getEndDate()));
        	values.put("lastEdited", Util.dateToString(ad.getLastEdited()));
        	// Booleans are stored as 1 or 0. getAdFromCursor only treats exactly 1 as true.
        	values.put("active", ad.getActive()==true?1:0);
        	values.put("user_active", ad.getUserActive()==true?1:0);
        	values.put("type_id", ad.getType_id());
        	values.put("cat_id", ad.getCat_id());
        	values.put("nviews", ad.getNviews());
        	values.put("nphotos", ad.getNphotos());
        	values.put("nleads", ad.getNleads());
        	values.put("photo", ad.getPhoto());
        	values.put("lastEditedLocal", Util.dateToString(ad.getLastEditedLocal()));
        	values.put("edited", ad.isEdited());
        	values.put("CurrencySymbol", ad.getCurrencySymbol());
        	values.put("SearchString", ad.getSearchString());
        	values.put("reviews", ad.getReviews());
        	values.put("views", ad.getViews());
        	values.put("views_week", ad.getViews_week());
        	values.put("views_map", ad.getViews_map());
        	values.put("contacts", ad.getContacts());
        	values.put("displays", ad.getDisplays());
        	values.put("displaysHL", ad.getDisplaysHL());
        	values.put("displaysHP", ad.getDisplaysHP());
        	values.put("DisplaysHPPremium", ad.getDisplaysHPPremium());
        	values.put("views_photo", ad.getViews_photo());
        	values.put("url_click", ad.getUrl_click());
        	values.put("print_click", ad.getPrint_click());
        	values.put("print_phone", ad.getPrint_phone());
        	values.put("print_mobile", ad.getPrint_mobile());
        	values.put("likes", ad.getLikes());
        	values.put("performance", ad.getPerformance());
        	values.put("days_running", ad.getDays_running());
        	values.put("score", ad.getScore());
        	values.put("page", ad.getPage());
        	values.put("ready_to_sync", ad.getReadyToSync());
        	values.put("paa_valid", ad.isPaaValid());
        	values.put("conflict", ad.hasConflict()?1:0);
        	values.put("state", ad.getState());
        	values.put("resolve", ad.getResolve());
        	values.put("errors", ad.getErrors());
        	// replace returns the rowid of the written row, or -1 on failure. That value becomes
        	// the ad_id of every attribute and new photo below.
        	int iid = (int) database.replace(TABLE_ADS, null, values);
        	
        	// Every attribute is inserted again on each call. syncAd clears the ad's old
        	// attributes first so they do not pile up on that path.
        	ArrayList<Ad_attr> attrs = ad.getAttrs();
        	for (Ad_attr attr : attrs) {
        		String value = attr.getValue();
                // Only the price_original attribute is reformatted with the context before
                // storage; all other values are kept as received.
                if (attr.getKey().equals("price_original")) {
                	value = Util.format_price(value, c);
                }
        		
        		AdAttrSql.createAdAttr(iid, attr.getKey(), attr.getName(), value, attr.getFriendly_value(), database);
			}
        	
        	ArrayList<Ad_photo> pics = ad.getPics();
        	for (Ad_photo pic : pics) {
        		
				// Photos are matched by external id across the whole photo table. A photo already
				// stored is never inserted a second time and keeps its existing ad_id.
				Ad_photo dbPhoto = AdPicsSql.getAdPhotoByExternalID(pic.getExternal_id(), database);
        		if(dbPhoto==null) {
        			AdPicsSql.createAdPic(iid, pic.getUrl(), pic.getLocal_path(), pic.isMain_photo(), pic.getExternal_id(),false, database);
        		}
        		// only update the main flag of photos without pending local changes
        		else if(pic.isMain_photo()!=dbPhoto.isMain_photo() && dbPhoto.getSyncStatus()==0) {
        			AdPicsSql.updateMainPic(dbPhoto.getId(), pic.isMain_photo(), database);
        			dbPhoto.setMain_photo(pic.isMain_photo());
        		}
			}
    }
    
    /**
     * Inserts a draft holding only category, type and the edited flag. Every other column takes
     * its default, so id is -1 and the row counts as not yet on the server. Returns the new
     * internal_id, or -1 if the insert fails.
     */
    public int create_new_ad_paa(int cat_id, int type_id) {
    	ContentValues values = new ContentValues();
    	values.put("type_id", type_id);
        values.put("cat_id", cat_id);
        values.put("edited", 1);
        return (int) database.insert(TABLE_ADS, null, values);
    }
    
    /**
     * Returns the number of rows changed, which is 0 when no row has that internal_id.
     */
    public int update_new_ad_paa(int internal_id, int cat_id, int type_id) {
    	ContentValues values = new ContentValues();
    	values.put("type_id", type_id);
        values.put("cat_id", cat_id);
        values.put("edited", 1);
        return database.update(TABLE_ADS, values, "internal_id = ?", new String[]{String.valueOf(internal_id)});
    }
    
    /**
     * Builds an Ad from the current cursor row by position. Most numeric columns are fetched as
     * strings and parsed, so each must hold a number. type_id and cat_id have no default, so both
     * write paths in this class always set them.
     */
    public static Ad getAdFromCursor(Cursor cursor) {
		boolean active;
		// Only the value 1 gives true; 0 or any other number gives false. The other flag columns
		// follow the same rule.
		if (Integer.parseInt(cursor.getString(14)) == 1) {
			active = true;
		} else {
			active = false;
		}
		boolean user_active;
		if (Integer.parseInt(cursor.getString(15)) == 1) {
			user_active = true;
		} else {
			user_active = false;
		}
		int type_id = Integer.parseInt(cursor.getString(16));
		int cat_id = Integer.parseInt(cursor.getString(17));
		int nviews = Integer.parseInt(cursor.getString(18));
		int nphotos = Integer.parseInt(cursor.getString(19));
		int nleads = Integer.parseInt(cursor.getString(20));
		int internal_id = Integer.parseInt(cursor.getString(21));
		Date lastEditedLocal = Util.stringToDate(cursor.getString(22));
		boolean edited;
		if (Integer.parseInt(cursor.getString(23)) == 1) {
			edited = true;
		} else {
			edited = false;
		}
		String CurrencySymbol = cursor.getString(24);
		String SearchString = cursor.getString(25);
		int reviews = Integer.parseInt(cursor.getString(26));
		int views = Integer.parseInt(cursor.getString(27));
		int views_week = Integer.parseInt(cursor.getString(28));
		int views_map = Integer.parseInt(cursor.getString(29));
		int contacts = Integer.parseInt(cursor.getString(30));
		int displays = Integer.parseInt(cursor.getString(31));
		int displaysHL = Integer.parseInt(cursor.getString(32));
		int displaysHP = Integer.parseInt(cursor.getString(33));
		int DisplaysHPPremium = Integer.parseInt(cursor.getString(34));
		int views_photo = Integer.parseInt(cursor.getString(35));
		int url_click = Integer.parseInt(cursor.getString(36));
		int print_click = Integer.parseInt(cursor.getString(37));
		int print_phone = Integer.parseInt(cursor.getString(38));
		int print_mobile = Integer.parseInt(cursor.getString(39));
		int likes = Integer.parseInt(cursor.getString(40));
		int performance = Integer.parseInt(cursor.getString(41));
		int days_running = Integer.parseInt(cursor.getString(42));
		int score = Integer.parseInt(cursor.getString(43));
		int page = Integer.parseInt(cursor.getString(44));
		boolean ready_to_sync;
		if (Integer.parseInt(cursor.getString(45)) == 1) {
			ready_to_sync = true;
		} else {
			ready_to_sync = false;
		}
		boolean paa_valid;
		if (Integer.parseInt(cursor.getString(46)) == 1) {
			paa_valid = true;
		} else {
			paa_valid = false;
		}
		
		// The four columns added last are read with getInt, without the string round trip.
		boolean conflict = cursor.getInt(47)==1;
		int state = cursor.getInt(48);
		int resolve = cursor.getInt(49);
		int errors = cursor.getInt(50);
			
		// The Ad constructor takes CurrencySymbol before lastEditedLocal and SearchString after
		// edited, which is not the column order. The named locals keep each value in its
		// constructor slot.
		return new Ad(Integer.parseInt(cursor.getString(0)), cursor.getString(1), 
				cursor.getString(2), cursor.getString(3), 
				cursor.getString(4), cursor.getString(5), 
				cursor.getString(6), cursor.getString(7), 
				cursor.getString(8), cursor.getString(9), 
				cursor.getString(10), Util.stringToDate(cursor.getString(11)),
				Util.stringToDate(cursor.getString(12)),Util.stringToDate(cursor.getString(13)), 
				active, user_active, type_id, 
				cat_id, nviews, nphotos, 
				nleads, internal_id, CurrencySymbol, 
				lastEditedLocal, edited, SearchString, 
				reviews, views, views_week, 
				views_map, contacts, displays, 
				displaysHL, displaysHP, DisplaysHPPremium, 
				views_photo, url_click, print_click, 
				print_phone, print_mobile, likes, 
				performance, days_running, score, 
				page, ready_to_sync, paa_valid, conflict, state, resolve, errors);
	}

    /**
     * Looks up by server id and returns the first matching row, or null when the cursor is empty.
     * Attributes and photos are not loaded.
     */
    public Ad getAd(int id) { //get simple ad
    	Ad ad;
        Cursor cursor =
                database.query(TABLE_ADS, COLUMN_NAMES, " id = ?", new String[] {String.valueOf(id)}, null, null, null, null);
        int count = cursor.getCount();
        if (cursor.moveToFirst() && count!=0) {
        	 cursor.moveToFirst();
 			 ad = getAdFromCursor(cursor);
             cursor.close();
             }
        else { //no ads available
        	cursor.close();
        	ad = null;
        }
        return ad;
    }
    

    /**
     * -1 is rejected because it is the default id of every local draft; querying it would return
     * an arbitrary draft.
     */
    public Ad getAdWithPicsAndAttrs(int id) { //get ad with all info
    	if(id==-1)
    		return null;
    	Ad ret = null;
        Cursor cursor =
                database.query(TABLE_ADS, COLUMN_NAMES, " id = ?", new String[] {String.valueOf(id)}, null, null, null, null);
        int count = cursor.getCount();
        if (cursor.moveToFirst() && count!=0) {
            cursor.moveToFirst();
            ret = getAdFromCursor(cursor);
            // The ad's own cursor is closed before its children are fetched; both child lookups
            // key on internal_id, not on the server id.
            cursor.close();
            ret.setAttrs(AdAttrSql.getAdAttrs(ret.getInternal_id(),database));
            ret.setPics(AdPicsSql.getAdPics(ret.getInternal_id(),database));

        }
        else { //no ads available
        	cursor.close();
        }
        return ret;
    }
    
    /**
     * Loads all photos in one query and hands each one to its ad, instead of querying photos once
     * per ad. Matched photos are removed from the shared list, so later ads scan fewer entries.
     */
    private HashMap<Integer, Ad> getAdsWithPics() { //get all server ads with their pics, keyed by external id
    	HashMap<Integer, Ad> ret = new HashMap<Integer, Ad>();
        Cursor cursor =
                database.query(TABLE_ADS, COLUMN_NAMES, " id <> -1", null, null, null, null, null);
        
        ArrayList<Ad_photo> pics = AdPicsSql.getAllPics(database);
        
        if (cursor.moveToFirst()) {
            do {
	            Ad a = getAdFromCursor(cursor);
	            
	            ArrayList<Ad_photo> ad_pics = new ArrayList<Ad_photo>();
	            int psize = pics.size();
	            // i only advances when nothing is removed, because a removal shifts the next photo
	            // into slot i. With ad_ids [5,7,5] and internal id 5: the photo at 0 is removed,
	            // leaving [7,5]; 7 is skipped and i becomes 1; 5 is removed, leaving [7].
	            for (int i = 0; i < psize;) {
					Ad_photo p = pics.get(i);
					if (p.getAd_id() == a.getInternal_id()) {
						ad_pics.add(p);
						pics.remove(i);
						psize--;
					}else {
						i++;
					}
				}
	            a.setPics(ad_pics);
	            // Keyed by server id, so a second row with the same id replaces the first in the
	            // map. Attributes are not loaded here.
	            ret.put(a.getId(), a);
	            
            } while (cursor.moveToNext());
       }
        cursor.close();
        return ret;
    }
    
    /**
     * Same lookup as the instance getAd, for callers that hold their own database handle instead
     * of an opened AdSql.
     */
    public static Ad getAd(int id, SQLiteDatabase db) { //get simple ad
    	Ad ad;
        Cursor cursor =
                db.query(TABLE_ADS, COLUMN_NAMES, " id = ?", new String[] {String.valueOf(id)}, null, null, null, null);
        int count = cursor.getCount();
        if (cursor.moveToFirst() && count!=0) {
        	 cursor.moveToFirst();
 			 ad = getAdFromCursor(cursor);
             cursor.close();
             }
        else { //no ads available
        	cursor.close();
        	ad = null;
        }
        return ad;
    }
    
    /**
     * Looks up by primary key, so it also finds local drafts whose id is still -1.
     */
    public Ad getAdInternal(int id) {
    	Ad ad;
        Cursor cursor =
                database.query(TABLE_ADS, COLUMN_NAMES, " internal_id = ?", new String[] {String.valueOf(id)}, null, null, null, null);
        int count = cursor.getCount();
        if (cursor.moveToFirst() && count!=0) {
        	 cursor.moveToFirst();
 			 ad = getAdFromCursor(cursor);
             cursor.close();
             }
        else { //no ads available
        	cursor.close();
        	ad = null;
        }
        return ad;
    }
    
    /**
     * Deletes by server id from the ads table only; photo and attribute rows that point at the ad
     * stay in place. Returns true if at least one row went.
     */
    public boolean deleteRow(int id) { 
    	return database.delete(TABLE_ADS, " id = ? ", new String[] {""+id}) > 0;    	
    }
    
    /**
     * Expects ids separated by commas. For example, "12,40,7" becomes three bound arguments and
     * "id in (?,?,?)". As with deleteRow, only ads rows are removed.
     */
    public boolean deleteRows(String ids) { 
    	// one placeholder per comma separated id
    	String[] idArgs = ids.split(",");
    	StringBuilder placeholders = new StringBuilder();
    	for (int i = 0; i < idArgs.length; i++) {
    		if (i != 0)
    			placeholders.append(",");
    		placeholders.append("?");
    	}
    	return database.delete(TABLE_ADS, " id in (" + placeholders + ") ", idArgs) > 0;    	
    }
    
    
    /**
     * Removes the ad and every photo and attribute row whose ad_id equals its internal id.
     */
    public void delete_ad(int internal_ad_id) { 
    	database.delete(TABLE_ADS, " internal_id = ? ", new String[] {""+internal_ad_id});   
    	database.delete(AdPicsSql.TABLE_ADPICS, " ad_id = ? ", new String[] {""+internal_ad_id});   
    	database.delete(AdAttrSql.TABLE_ADATTR, " ad_id = ? ", new String[] {""+internal_ad_id});  	
    }
    
    /**
     * An empty where clause, like null, deletes every row, so all three tables are emptied.
     */
    public void delete_all_ads() { 
    	database.delete(TABLE_ADS, "", new String[] {});   
    	database.delete(AdPicsSql.TABLE_ADPICS, null, null);   
    	database.delete(AdAttrSql.TABLE_ADATTR, null, null);  	
    }
    
    
    /**
     * The query has no filter or order, so every stored ad is returned, drafts included.
     */
    public ArrayList<Ad> getUserAds(int userId) {
        Cursor cursor =
                database.query(TABLE_ADS, COLUMN_NAMES,
                        null, null, null, null, null, null);
        ArrayList<Ad> myAds = new ArrayList<Ad>();
        if (cursor.moveToFirst()) {
            do {
                Ad a = getAdFromCursor(cursor);
                myAds.add(a);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return myAds;
    }

    /**
     * Drafts that have been edited but not yet marked ready to upload.
     */
    public ArrayList<Ad> getUserAdsIncomplete(int userId) {
        Cursor cursor =
                database.query(TABLE_ADS, COLUMN_NAMES,
                        " edited = 1 and ready_to_sync = 0 ", null, null, null, null, null);
        ArrayList<Ad> myAds = new ArrayList<Ad>();
        if (cursor.moveToFirst()) {
            do {
                Ad a = getAdFromCursor(cursor);
                myAds.add(a);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return myAds;
    }

    /**
     * Every edited ad marked ready, whatever its conflict, state or error count.
     */
    public ArrayList<Ad> getUserAdsSync(int userId) {
        Cursor cursor =
                database.query(TABLE_ADS, COLUMN_NAMES,
                        " edited = 1 and ready_to_sync = 1 ", null, null, null, null, null);
        ArrayList<Ad> myAds = new ArrayList<Ad>();
        if (cursor.moveToFirst()) {
            do {
                Ad a = getAdFromCursor(cursor);
                myAds.add(a);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return myAds;
    }
    
    /**
     * Picks one upload candidate: edited, ready, free of conflict and not in state 2, with the
     * fewest errors first. Ads that failed more often therefore wait behind the others. Returns
     * null when nothing qualifies.
     */
    public Ad getUserAdSync(int userId) {
    	Ad a = null;
        Cursor cursor =
                database.query(TABLE_ADS, COLUMN_NAMES,
                        " edited = 1 and ready_to_sync = 1 and conflict = 0 and state <> 2", null, null, null, " errors asc ", null);
        if (cursor.moveToFirst()) {
                a = getAdFromCursor(cursor);
        }
        cursor.close();
        return a;
    }
    
    public void setState(int internal_id, int state) {
        ContentValues args = new ContentValues();
        args.put("state", state);
        database.update(TABLE_ADS, args, "internal_id=" + internal_id, null);
    }
    
    /**
     * errors always goes up by one. The threshold is checked against the errors value in the
     * passed Ad, not the column. An Ad holding 4 ends with errors 5 and state 2, which drops it
     * from getUserAdSync; an Ad holding 3 only rises to 4.
     */
    public void setQueuedAndIncrementErrors(Ad ad) {
        String sql;
        if(ad.getErrors()>3) {
        	sql = "UPDATE " + TABLE_ADS + " SET errors = errors + 1, "+ " state = " + 2 + " WHERE internal_id = " + ad.getInternal_id();
        }
        else {
        	sql = "UPDATE " + TABLE_ADS + " SET errors = errors + 1 "+ " WHERE internal_id = " + ad.getInternal_id();
        }
        database.execSQL(sql);
    }
    
    /**
     * Puts every ad parked in state 2 back into state 1 so getUserAdSync sees it again. errors is
     * not reset, so these ads still sort after ads with fewer failures.
     */
    public void setSyncAll() {
        String sql = "UPDATE " + TABLE_ADS + " SET state = 1 WHERE state = 2";
        database.execSQL(sql);
    }
    
    /**
     * Writes only the resolve column of the row with that internal id.
     */
    public void setResolve(int internal_id, int resolve) {
        ContentValues args = new ContentValues();
        args.put("resolve", resolve);
        database.update(TABLE_ADS, args, "internal_id=" + internal_id, null);
    }
    
    /**
     * Stored as 1 or 0; while 1, getUserAdSync skips the ad.
     */
    public void setConflict(int internal_id, boolean conflict) {
        ContentValues args = new ContentValues();
        args.put("conflict", conflict?1:0);
        database.update(TABLE_ADS, args, "internal_id=" + internal_id, null);
    }
    

    /**
     * Only server ads (id not -1). order is placed straight into ORDER BY with "desc", so it must
     * be a column name from COLUMN_NAMES.
     */
    public ArrayList<Ad> getUserAdsOnServer(int userId, String order) {
        Cursor cursor = database.query(TABLE_ADS, COLUMN_NAMES, " id <> -1 ", null, null, null, " " + order + " desc ", null);
        ArrayList<Ad> myAds = new ArrayList<Ad>();
        if (cursor.moveToFirst()) {
            do {
                Ad a = getAdFromCursor(cursor);
                myAds.add(a);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return myAds;
    }
    
    /**
     * Same ordering as getUserAdsOnServer, but local drafts are included.
     */
    public ArrayList<Ad> getUserAds(int userId, String order) {
        Cursor cursor =
                database.query(TABLE_ADS, COLUMN_NAMES,
                        null, null, null, null, " " + order + " desc ", null);
        ArrayList<Ad> myAds = new ArrayList<Ad>();
        if (cursor.moveToFirst()) {
            do {
                Ad a = getAdFromCursor(cursor);
                myAds.add(a);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return myAds;
    }
    
    /**
     * Active ads whose page is strictly above the given value, highest page first. With page 2,
     * ads on pages 3 and 5 come back in the order 5, 3.
     */
    public ArrayList<Ad> getUserAdsPageGreaterThan(int userId, int page) {
        Cursor cursor =
                database.query(TABLE_ADS, COLUMN_NAMES, " page > ? and active = 1  ", new String[] {""+page}, null, null, " page desc ",
                        null);
        ArrayList<Ad> myAds = new ArrayList<Ad>();
        if (cursor.moveToFirst()) {
            do {
                Ad a = getAdFromCursor(cursor);
                myAds.add(a);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return myAds;
    }
    

    /**
     * Matches by server id, not internal_id, so drafts with id -1 share one key.
     */
    public void updateRow(boolean active, boolean user_active, Date lastEdited, int id) {
        ContentValues args = new ContentValues();
        args.put("active", active);
        args.put("user_active", user_active);
        args.put("lastEdited", Util.dateToString(lastEdited));
        database.update(TABLE_ADS, args, "id=" + id, null);
    }
    
    public void setEdited(int internal_id) {
        ContentValues args = new ContentValues();
        args.put("edited", 1);
        database.update(TABLE_ADS, args, "internal_id=" + internal_id, null);
    }

    /**
     * Marking ready also sets state 1, which clears a parked state 2 and makes the ad eligible for
     * getUserAdSync. Clearing the flag leaves state untouched.
     */
    public void setReadyToSync(int internal_id, boolean ready) {
    	int i = ready ? 1 : 0;
        ContentValues args = new ContentValues();
        args.put("ready_to_sync", i);
        if(ready)
        	args.put("state",1);
        
        database.update(TABLE_ADS, args, "internal_id=" + internal_id, null);
    }
    
    /**
     * Stored as 1 or 0 in paa_valid of the row with that internal id.
     */
    public void setValid(int internal_id, boolean valid) {
    	int i = valid ? 1 : 0;
        ContentValues args = new ContentValues();
        args.put("paa_valid", i);
        database.update(TABLE_ADS, args, "internal_id=" + internal_id, null);
    }
    
    /**
     * Changes only the photo column of the ads row; the photo table is not touched.
     */
    public void update_main_pic(Ad ad, String new_local_url){
        ContentValues args = new ContentValues();
        args.put("photo", new_local_url);
        if(database.update(TABLE_ADS, args, "internal_id=" + ad.getInternal_id(), null) > 0){

        }
    }
    
    /**
     * count(*) always yields exactly one row, so moveToFirst succeeds even on an empty table. The
     * count includes drafts.
     */
    public int getNumberAds(){
    	
    	Cursor mCount= database.rawQuery("select count(*) from "+TABLE_ADS, null);
    	mCount.moveToFirst();
    	int count= mCount.getInt(0);
    	mCount.close();
    	
    	return count;
    
    }
    
    /**
     * Keyed by internal_id; the private overload below is keyed by server id.
     */
    public void update_page(Ad ad, int new_page){
        ContentValues args = new ContentValues();
        args.put("page", new_page);
        if(database.update(TABLE_ADS, args, "internal_id=" + ad.getInternal_id(), null) > 0){

        }
    }
    
    /**
     * Used by update_ads_pages, whose payload identifies ads only by server id.
     */
    private void update_page(int external_id, int new_page){
        ContentValues args = new ContentValues();
        args.put("page", new_page);
        if(database.update(TABLE_ADS, args, "id=" + external_id, null) > 0){

        }
    }
    
    /**
     * Expects {"error_code":0,"data":{"AdsPages":[{"ad_id":..,"position":..}]}} and returns true
     * only when error_code is 0. The updates are not in a transaction, so rows changed before a
     * JSONException stay changed and the call returns false.
     */
    public boolean update_ads_pages(JSONObject json_obj){
        try {
            int error_code = json_obj.getInt("error_code");
            if(error_code==0) {
            	JSONArray pages = json_obj.getJSONObject("data").getJSONArray("AdsPages");
            	for (int i = 0; i < pages.length(); i++) {
            		int external_id =  pages.getJSONObject(i).getInt("ad_id");
            		int new_page = pages.getJSONObject(i).getInt("position");
            		update_page(external_id, new_page);
				}
            	return true;
            }
            
        } 
        catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Filled by createUserAdsFromReader for a bulk import. syncAd looks ads up in the map and
     * crosses each seen id off the list, and what remains is deleted. They are not cleared
     * afterwards, so later syncAd calls on this instance keep using that snapshot.
     */
    HashMap<Integer, Ad> all_ads;
    ArrayList<Integer> list_all_ad_ids;
    
    /**
     * Merges one server ad into the database. A locally edited row is kept as it is unless
     * force_edit is set. Otherwise the server ad takes over the local internal_id and page, its
     * old attributes are cleared, its photos are prefetched and the row is rewritten.
     */
    public void syncAd(Ad a, boolean force_edit) {
    	Ad dbAd = null;
    	if(all_ads==null)
    		dbAd = getAdWithPicsAndAttrs(a.getId());
    	else if(all_ads.containsKey(a.getId())) {
    			 dbAd = all_ads.get(a.getId());
    			 // Boxing the id selects remove(Object), which removes by value; remove(int) would
    			 // remove by list index instead.
    			 list_all_ad_ids.remove(new Integer(dbAd.getId()));
    	}
    	
    	if(dbAd!=null) {
    		if(force_edit==false && dbAd.isEdited()==true) // if not force edit and the database version was edited
    		{
    			return; // keep the locally edited ad as it is
    		}
    		a.setInternal_id(dbAd.getInternal_id()); // set the internal_id from server_ad to one present in db
    		// createAdRecord never reads a page from the server and leaves it at 0, so the locally
    		// stored page is carried over.
    		a.setPage(dbAd.getPage());
    	}
    
    	
    	// Cleared because createAdIfDoentExists inserts the ad's full attribute list again.
    	AdAttrSql.delete_attrs(a.getInternal_id(), database);
    	 
    	ArrayList<Ad_photo> new_pics = a.getPics();
		for (Ad_photo new_pic : new_pics) {
			// The URL of the main photo becomes the ad's photo column; if several are flagged
			// main, the last one wins.
			if (new_pic.isMain_photo()) {
				a.setPhoto(new_pic.getUrl());
			}

			if (new_pic.getUrl()!=null && new_pic.getUrl().length()>0)
			{
				// fetch() with no target only warms the image cache; skipped for a null or empty
				// URL.
				PicassoBigCache.INSTANCE.getPicassoBigCache(c)
					.load(new_pic.getUrl())
					.fetch();
			}
		} 

    	 createAdIfDoentExists(a);
		
	}

    /**
     * Takes a snapshot of all server ads, then streams
     * {"error_code":"0","data":{"AdRecord":[...]}}. Each record is merged through createAdRecord
     * and syncAd, and server ids absent from the stream are deleted. error_code must come before
     * data, because data is processed as soon as it is reached.
     */
    public void createUserAdsFromReader(JsonReader reader) {
    	all_ads = getAdsWithPics();
		list_all_ad_ids = new ArrayList<Integer>(all_ads.keySet());

    	try {
    		   reader.beginObject();

    		   	while (reader.hasNext()) {
    				
    				String name = reader.nextName();
    				
    				if (name.equals("error_code")) {
    					// nextString also accepts a JSON number and returns its text, so both 0
    					// and "0" pass. Any other code closes the reader without writing.
    					String error_code = reader.nextString();
    					if( !error_code.equals("0")) {
    			            reader.close();
    			            return;
    					}
    				} else if (name.equals("data")) {
    					
    					reader.beginObject();
    					
    					long start = System.currentTimeMillis();
    					// Every record and the final deletion share one transaction. An exception
    					// leaves it unmarked, so endTransaction rolls every write back, but image
    					// prefetches already started are not undone.
    					database.beginTransaction();
    				    try {
    				         
			    					while (reader.hasNext()) {
			    						name = reader.nextName();
			    						
			    						if(name.equals("AdRecord")) {
			    							reader.beginArray();
			    							
			    							while (reader.hasNext()) {
			    								createAdRecord(reader);
			    							}
			    							reader.endArray();
			    							
			    							// ads left in the list no longer exist on the server
			    							if(list_all_ad_ids.size()>0) {
			    								// For remaining ids [12,40] this builds "12,40" for
			    								// deleteRows, which removes only the ads rows.
			    								String adids = "";
			    								for(int i=0; i<list_all_ad_ids.size();i++) {
			    									if(i!=0)
			    										adids+=",";
			    									adids+=list_all_ad_ids.get(i);
			    								}
			    								deleteRows(adids);
			    								Log.i("some rows were deleted in server");
			    							}
			    							
			    						}else {
			    							reader.skipValue();
			    						}
			    						
			    					}
    				    	database.setTransactionSuccessful();
    				    }catch(Exception e) {
    				    	Log.e(TAG,"exception on sync ads");
    				    	e.printStackTrace();
    				    }
    				    finally {
        				    database.endTransaction();
        				    long end = System.currentTimeMillis();
    						long passedTime = end - start;
    						Log.i(TAG, "end ads, seconds: " + passedTime/1000);
        				        					
    				    }
    				    // Returns right after data, so the outer object is never ended and keys
    				    // after data are not read.
    				    reader.close();
    				    return;
    					
    				} else {
    					reader.skipValue();
    				}
    			}
    			reader.endObject();

    		   reader.close();
    			
    		} catch (IOException e) {
    			Log.e(TAG,"EX: " + e.getLocalizedMessage());
    			e.printStackTrace();
    			try {
    				reader.close();
    			} catch (IOException closeException) {
    				closeException.printStackTrace();
    			}
    		}
	}

	/**
	 * Reads one AdRecord object. Missing keys keep the defaults below: ids -1, empty strings, zero
	 * counters and the current time for dates. Unknown keys are skipped. internal_id stays -1 and
	 * edited stays false until syncAd matches the record to a stored row.
	 */
	private void createAdRecord(JsonReader reader) throws IOException {
		reader.beginObject();

		int id = -1;
		String title = "";
		String adRef = "";					           		
		String type = "";
		String category = "";
		String location = "";
		String photo = "";
		String details = "";
		String priceOriginal = "";
		String priceEuros= "";
		String currency = "";
		Date startDate =  new Date();
		Date endDate = new Date();
		Date lastEdited = new Date();
		boolean active = false;
		boolean user_active = false;
		int type_id = -1;
		int cat_id = -1;
		int nviews = 0;
		int nphotos = 0;
		int nleads = 0;
		int internal_id = -1;
		
		Date lastEditedLocal = new Date();
		
		boolean edited = false;
		
		String CurrencySymbol = "";
		String SearchString= "";
		int reviews = 0;
		int views = 0;
		int views_week = 0;
		int views_map = 0;
		int contacts = 0;
		int displays = 0;
		int displaysHL = 0;
		int displaysHP = 0;
		int DisplaysHPPremium  = 0;
		int views_photo = 0;
		int url_click = 0;
		int print_click = 0;
		int print_phone= 0;
		int print_mobile = 0;
		int likes = 0;
		int performance = 0;
		int days_running = 0;
		int score = 0;
		int page = 0;
		
		
		ArrayList<Ad_attr> attrs = new ArrayList<Ad_attr>();
		ArrayList<Ad_photo> pics = new ArrayList<Ad_photo>();


		while (reader.hasNext()) { //AdRecord
			String name = reader.nextName();
			if (name.equals("ID")) {
				id = reader.nextInt();
			} else if (name.equals("Title")) {
				title = reader.nextString();
			} else if (name.equals("AdRef")) {
				adRef = reader.nextString();
			} else if (name.equals("Type")) {
				type = reader.nextString();
			} else if (name.equals("Category")) {
				category = reader.nextString();
			} else if (name.equals("Location")) {
				location = reader.nextString();
			} else if (name.equals("Photo")) {
				photo = reader.nextString();
			} else if (name.equals("Details")) {
				details = reader.nextString();
			} else if (name.equals("PriceOriginal")) {
				priceOriginal = reader.nextString();
			} else if (name.equals("PriceEuros")) {
				priceEuros = reader.nextString();
			} else if (name.equals("Currency")) {
				currency = reader.nextString();
			} else if (name.equals("StartDate")) {
				startDate = Util.stringToDate(reader.nextString());
			} else if (name.equals("EndDate")) {
				endDate = Util.stringToDate(reader.nextString());
			} else if (name.equals("LastEdited")) {
				lastEdited = Util.stringToDate(reader.nextString());
				// The local edit time starts equal to the server edit time.
				lastEditedLocal = lastEdited;
			} else if (name.equals("Active")) {
				// Only 1 means true, as for the stored flags.
				if(1==reader.nextInt())
					active = true;
				else
					active = false;
			} else if (name.equals("UserActive")) {
				if(1==reader.nextInt())
					user_active = true;
				else
					user_active = false;
			} else if (name.equals("TypeID")) {
				type_id = reader.nextInt();
			} else if (name.equals("CategoryID")) {
				cat_id = reader.nextInt();
			} else if (name.equals("NViews")) {
				nviews = reader.nextInt();
			} else if (name.equals("NPhotos")) {
				nphotos = reader.nextInt();
			} else if (name.equals("NLeads")) {
				nleads = reader.nextInt();
			} 
			else if (name.equals("CurrencySymbol")) {
				
				CurrencySymbol = reader.nextString(); 
			} else if (name.equals("SearchString")) {
				
				SearchString = reader.nextString(); 
			} else if (name.equals("Reviews")) {
				
				reviews = reader.nextInt(); 
			} else if (name.equals("Views")) {
				
				views = reader.nextInt(); 
			} else if (name.equals("ViewsWeek")) {
				
				views_week = reader.nextInt(); 
			} else if (name.equals("ViewsMap")) {
				
				views_map = reader.nextInt(); 
			} else if (name.equals("Contacts")) {
				
				contacts = reader.nextInt(); 
			} else if (name.equals("Displays")) {
				
				displays = reader.nextInt(); 
			} else if (name.equals("DisplaysHL")) {
				
				displaysHL = reader.nextInt(); 
			} else if (name.equals("DisplaysHP")) {
				
				displaysHP = reader.nextInt(); 
			} else if (name.equals("DisplaysHPPremium")) {
				
				DisplaysHPPremium = reader.nextInt(); 
			} else if (name.equals("ViewsPhoto")) {
				
				views_photo = reader.nextInt(); 
			} else if (name.equals("URLClick")) {
				
				url_click = reader.nextInt(); 
			} else if (name.equals("PrintClick")) {
				
				print_click = reader.nextInt(); 
			} else if (name.equals("PrintPhone")) {
				
				print_phone = reader.nextInt(); 
			} else if (name.equals("PrintMobile")) {
				
				print_mobile = reader.nextInt(); 
			} else if (name.equals("Likes")) {
				
				likes = reader.nextInt(); 
			} else if (name.equals("Performance")) {
				
				performance = reader.nextInt(); 
			} else if (name.equals("DaysRunning")) {
				
				days_running = reader.nextInt(); 
			} else if (name.equals("Score")) {
				
				score = reader.nextInt(); 
			} 

			//############### AdPhoto
			else if (name.equals("AllPhotos")) {
				reader.beginArray();

				while (reader.hasNext()) {
					int pic_id = -1;
					String pic_big_path = "";
					boolean pic_main = false;

					reader.beginObject();

					while (reader.hasNext()) {
						String name2 = reader.nextName();
						if (name2.equals("id")) {
							pic_id = reader.nextInt();
						} else if (name2.equals("big_path")) {
							pic_big_path = reader.nextString();
						} else if (name2.equals("main")) {
							if(1==reader.nextInt())
								pic_main = true;
							else
								pic_main = false;

						} else {
							reader.skipValue();
						}
					}
					
					// The photo is tagged with the server ad id, an empty local path and row id
					// -1. createAdIfDoentExists stores it against the ad's rowid instead.
					pics.add(new Ad_photo(-1,id, pic_big_path, "", pic_main, pic_id, false));
					

					reader.endObject();
				}

				reader.endArray();
			}			
				  ////###############AdAttrs
				else if (name.equals("DataFields")) {
					reader.beginArray();

					while (reader.hasNext()) {
						String attr_label = "";
						String attr_key = "";
						String attr_value = "";
						String attr_friendly_value = "";
						reader.beginObject();

						while (reader.hasNext()) {
							String name2 = reader.nextName();
							if (name2.equals("label")) {
								attr_label = reader.nextString();
							} else if (name2.equals("key")) {
								attr_key = reader.nextString();
							} else if (name2.equals("value")) {
								attr_value = reader.nextString();
							} else if (name2.equals("friendly_value")) {
								attr_friendly_value = reader.nextString();
							} else {
								reader.skipValue();
							}
						}
						
						// Both ids are -1 here; the real ad id is supplied when
						// createAdIfDoentExists inserts the attribute.
						attrs.add(new Ad_attr(-1,-1, attr_key, attr_label, attr_value, attr_friendly_value));

						reader.endObject();
					}

					reader.endArray();
				} else {
					reader.skipValue();
				}
		}
		

		// The trailing arguments are page 0, ready_to_sync false, paa_valid true, conflict false,
		// then state, resolve and errors at 0, matching the order used in getAdFromCursor.
		Ad ad = new Ad(id, title,
				adRef,
				type,
				category, location,
				photo,
				details,
				priceOriginal,
				priceEuros,
				currency,
				startDate,
				endDate,
				lastEdited,
				active,
				user_active,
				type_id,
				cat_id, nviews, nphotos, nleads, internal_id,  CurrencySymbol,
				lastEditedLocal,
				edited,
				 SearchString, reviews, views, views_week, views_map, contacts, displays, displaysHL, 
				 displaysHP,  DisplaysHPPremium, views_photo, url_click, print_click,
				 print_phone, print_mobile, likes, performance, days_running, score, page, false, true, false, 0, 0, 0);
				
		ad.setPics(pics);
		ad.setAttrs(attrs);

		reader.endObject();

		// Runs inside the caller's transaction, so this record's writes commit or roll back with
		// the whole import.
		syncAd(ad, false);

	}

}
