/*
 * Keeps ad photos in the AdPics table and tracks their upload state. Instance methods use the
 * connection taken by open(), and static ones use the database the caller passes. Sync moves
 * through sync_status values: updatePhotoStatusToQueuedInAd moves an ad's photos from 1 to 2.
 * getNextPhotoToSync picks one row at 2 with fewer than 3 errors. updateNSyncError records
 * failures, and resetAdPhotoErrors clears them for rows still at 2 so they become eligible again.
 * Photos are removed either by setting the deleted flag or by deleting rows. Every photo read goes
 * through parseAdPhoto, which depends on the order of COLUMN_NAMES.
 */
package pt.taltero.adlabdealer.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import pt.taltero.adlabdealer.models.Ad;
import pt.taltero.adlabdealer.models.Ad_photo;
import pt.taltero.lib.util.Log;

public class AdPicsSql {
    private static final String TAG = "AdPicsSql";


    public static String TABLE_ADPICS = "AdPics";
	/**
	 * The defaults cover callers that omit columns. external_id of -1 means no external id, which
	 * getAdPhotoByExternalID treats as "skip the query".
	 */
	public static String ADPICS_CREATE = "create table " + TABLE_ADPICS
			+ "(id INTEGER PRIMARY KEY, ad_id integer, url text, local_path text, main_photo integer, " +
			"external_id INTEGER default -1, deleted INTEGER default 0, sync_status INTEGER DEFAULT 0, " +
			"n_sync_errors INTEGER DEFAULT 0);";
	public static String ADPICS_DROP = "DROP TABLE IF EXISTS " + TABLE_ADPICS;

	/**
	 * Positions matter: parseAdPhoto reads columns 0 to 8 by index, and the updates use
	 * COLUMN_NAMES[4] for main_photo and COLUMN_NAMES[6] for deleted.
	 */
	public static String[] COLUMN_NAMES = { "id", "ad_id",  "url", "local_path", "main_photo",
            "external_id", "deleted", "sync_status", "n_sync_errors" };
	private SQLiteDatabase database;
    private AdlabdealerSqlHelper dbHelper;


	public AdPicsSql(Context context) {
        dbHelper = AdlabdealerSqlHelper.getInstance(context);
	}

	public void open() throws SQLException {
        database = dbHelper.openDatabase();
	}

	public void close() {
        dbHelper.closeDatabase();
	}

	/**
	 * Booleans are stored as 1/0 and n_sync_errors takes its default 0. Returns the new row id, or
	 * -1 if the insert fails.
	 */
	public int createAdPic(int ad_id, String url, String local_path, boolean main_photo,
                           int external_id, boolean deleted, int syncStatus) {
		ContentValues values = new ContentValues();
		values.put("ad_id", ad_id);
		values.put("url", url);
		values.put("local_path", local_path);
		values.put("main_photo", main_photo?1:0);
		values.put("external_id", external_id);
        values.put("deleted", deleted?1:0);
        values.put("sync_status", syncStatus);

		return (int) database.insert(TABLE_ADPICS, null, values);
	}

	/**
	 * No id is supplied and id is the only unique column, so replace adds a new row here.
	 * sync_status and n_sync_errors take their defaults of 0.
	 */
	public static void createAdPic(int ad_id, String url, String local_path,
                                   boolean main_photo, int external_id, boolean deleted, SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("ad_id", ad_id);
		values.put("url", url);
		values.put("local_path", local_path);
		values.put("main_photo", main_photo?1:0);
		values.put("external_id", external_id);
        values.put("deleted", deleted?1:0);

		db.replace(TABLE_ADPICS, null, values);
	}

	/**
	 * The flag is passed as "1" or "0" to match the stored integer, so only rows in the requested
	 * deleted state come back.
	 */
	public ArrayList<Ad_photo> getAdPics(int _ad_id, boolean isDeleted) {
        String deleted_str = isDeleted?"1":"0";
		Cursor cursor = database.query(TABLE_ADPICS, AdPicsSql.COLUMN_NAMES,
				" ad_id = ? and deleted = ?", new String[]{_ad_id+"", deleted_str}, null, null, null, null);


		ArrayList<Ad_photo> ret = new ArrayList<Ad_photo>();
		if (cursor.moveToFirst()) {
			for (int i = 0; i < cursor.getCount(); i++) {
				Ad_photo adPhoto = parseAdPhoto(cursor);

				ret.add(adPhoto);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return ret;
	}

    /**
     * Returns every photo of the ad, flagged as deleted or not.
     */
    public static ArrayList<Ad_photo> getAdPics(int _ad_id, SQLiteDatabase db) {
        Cursor cursor = db.query(TABLE_ADPICS, AdPicsSql.COLUMN_NAMES,
                " ad_id = ? ", new String[]{_ad_id+""}, null, null, null, null);


        ArrayList<Ad_photo> ret = new ArrayList<Ad_photo>();
        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getCount(); i++) {
                Ad_photo adPhoto = parseAdPhoto(cursor);

                ret.add(adPhoto);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return ret;
    }

	public static ArrayList<Ad_photo> getAllPics(SQLiteDatabase db) {
		Cursor cursor = db.query(TABLE_ADPICS, AdPicsSql.COLUMN_NAMES,
				null, null, null, null, null, null);


		ArrayList<Ad_photo> ret = new ArrayList<Ad_photo>();
		if (cursor.moveToFirst()) {
			for (int i = 0; i < cursor.getCount(); i++) {
                Ad_photo adPhoto = parseAdPhoto(cursor);

                ret.add(adPhoto);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return ret;
	}

    /**
     * The Boolean is bound as 1 or 0, which is what parseAdPhoto's == 1 test expects when reading
     * main_photo back.
     */
    public static void updateMainPic(int photo_id, boolean is_main_photo, SQLiteDatabase database){
        ContentValues args = new ContentValues();
        args.put(AdPicsSql.COLUMN_NAMES[4], is_main_photo);
        database.update(TABLE_ADPICS, args, "id = ? ", new String[] { photo_id+"" });
    }

    private void setMainPic(int id, boolean isMainPic){
        updateMainPic(id, isMainPic, database);
    }

    /**
     * Each listed photo gets main_photo set to whether its id equals main_photo_id. For example,
     * ids 5, 6 and 7 with main 6 become 0, 1, 0. Photos of the ad not in the list are untouched.
     * If any update throws, the exception is logged and endTransaction runs without
     * setTransactionSuccessful, so all updates in the batch roll back.
     */
    public void setMainPic(ArrayList<Ad_photo> photos, int main_photo_id){
        database.beginTransaction();
        try {
            for (Ad_photo photo : photos)
                setMainPic(photo.getId(), photo.getId() == main_photo_id);
            database.setTransactionSuccessful();
        }catch (Exception e){
            Log.i("Exception on setmainpic sql");
        }finally {
            database.endTransaction();
        }
    }

    public void deletePicsFromAd(int ad_id){
        database.delete(TABLE_ADPICS, " ad_id = ? ", new String[]{String.valueOf(ad_id)});
    }

    public void deletePic(Ad_photo photo) {
        database.delete(TABLE_ADPICS, " id = ? ", new String[] { photo.getId()+"" });
    }

    /**
     * Logs an error with a stack trace of the caller and changes no rows.
     */
    public static void deletePics(int id, SQLiteDatabase db) {
        Log.e(TAG, "deletePics: Called", new Exception("Deleted pics called!!!"));
    }

    /**
     * Sets the flag and keeps the row, so getAdPics(ad, false) stops returning it while
     * getAdPics(ad, true) does return it.
     */
    public void setPicDeleted(int id) {
        ContentValues args = new ContentValues();
        args.put(AdPicsSql.COLUMN_NAMES[6], "1");
        database.update(TABLE_ADPICS, args, "id = ? ", new String[] { id+"" });
    }

    public Ad_photo getAdPhotoByExternalID(int externalID){
        return getAdPhotoByExternalID(externalID, database);
    }

    /**
     * -1 is the column default meaning "no external id", so it returns null without querying. The
     * limit of "1" means the loop parses at most one row. Returns null when nothing matches.
     */
    public static Ad_photo getAdPhotoByExternalID(int externalID, SQLiteDatabase db){
        Ad_photo adPhoto=null;
        if (externalID!=-1) {
            Cursor cursor = db.query(TABLE_ADPICS, AdPicsSql.COLUMN_NAMES,
                    " external_id=?", new String[]{String.valueOf(externalID)}, null, null, null, "1");

            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    adPhoto = parseAdPhoto(cursor);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return adPhoto;
    }

    /**
     * Reads from the ads table through AdSql's columns and parser. Returns null when no ad has
     * this internal_id.
     */
    public Ad getAdByInternalID(int id){
        Ad ad;
        Cursor cursor = database.query(AdSql.TABLE_ADS, AdSql.COLUMN_NAMES,
                " internal_id = ?", new String[]{String.valueOf(id)}, null, null, null, null);
        if (cursor.moveToFirst()) {
            if (cursor.getCount()==0){
                ad = null;
                cursor.close();
            }else {
                cursor.moveToFirst();
                ad = AdSql.getAdFromCursor(cursor);
                cursor.close();
            }
        }else {
            ad = null;
            cursor.close();
        }
        return ad;
    }

    /**
     * Picks at most one queued photo (status 2) with fewer than 3 errors, least-failed first. For
     * example, rows with 2 and 0 errors give the 0 one, and a row with 3 errors is never chosen.
     * Returns null when none qualify.
     */
    public Ad_photo getNextPhotoToSync(){
        Ad_photo nextAdPhotoToSync=null;
        Cursor cursor = database.query(TABLE_ADPICS, AdPicsSql.COLUMN_NAMES,
                " sync_status = 2 AND n_sync_errors < 3", null, null, null, "n_sync_errors ASC", "1");

        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getCount(); i++) {
                nextAdPhotoToSync = parseAdPhoto(cursor);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return nextAdPhotoToSync;
    }

    public void updatePhoto(Ad_photo photo){
        updatePhoto(photo, database);
    }

    /**
     * Overwrites url, sync status, path, flags and external id by row id. n_sync_errors is not
     * written here; updateNSyncError sets it.
     */
    public static void updatePhoto(Ad_photo photo, SQLiteDatabase database){
        ContentValues args = new ContentValues();
        args.put("url", photo.getUrl());
        args.put("sync_status", photo.getSyncStatus());
        args.put("local_path", photo.getLocal_path());
        args.put("main_photo", photo.isMain_photo()?"1":"0");
        args.put("deleted", photo.isDeleted()?"1":"0");
        args.put("external_id", photo.getExternal_id());
        database.update(TABLE_ADPICS, args, "id = ? ", new String[] { photo.getId()+"" });
    }

    // Moves the ad's photos from status 1 to the queued status 2
    public void updatePhotoStatusToQueuedInAd(int ad_id){
        // Rows at any status other than 1 are left alone, so repeating the call changes nothing
        // further.
        ContentValues args = new ContentValues();
        args.put("sync_status", 2);
        database.update(TABLE_ADPICS, args,
                "ad_id = ? AND sync_status = ?",
                new String[] { String.valueOf(ad_id), String.valueOf(1)});
    }

    public void updatePhotoStatus(int id_picture, int syncStatus){
        ContentValues args = new ContentValues();
        args.put("sync_status", syncStatus);
        database.update(TABLE_ADPICS, args,
                "id = ?",
                new String[] { String.valueOf(id_picture)});
    }

    /**
     * Stores the count the caller passes, not an increment. Once it reaches 3, getNextPhotoToSync
     * skips the photo.
     */
    public void updateNSyncError(int photo_id, int n_sync_errors){
        ContentValues args = new ContentValues();
        args.put("n_sync_errors", n_sync_errors);
        database.update(TABLE_ADPICS, args, "id = ? ", new String[] { photo_id+"" });
    }

    /**
     * Only queued rows that have errors go back to 0, which makes them candidates for
     * getNextPhotoToSync again.
     */
    public void resetAdPhotoErrors(){
        ContentValues args = new ContentValues();
        args.put("n_sync_errors", 0);
        database.update(TABLE_ADPICS, args, "n_sync_errors > 0 AND sync_status = 2", null);
    }

    /**
     * Numbers are read as strings and parsed, so a null in any numeric column throws
     * NumberFormatException. Sync status and error count are set after construction because the
     * constructor does not take them.
     */
    private static Ad_photo parseAdPhoto(Cursor cursor){
        int id = Integer.parseInt(cursor.getString(0));
        int ad_id = Integer.parseInt(cursor.getString(1));
        String url = cursor.getString(2);
        String local_path = cursor.getString(3);
        boolean main_photo = Integer.parseInt(cursor.getString(4)) == 1;
        int external_id = Integer.parseInt(cursor.getString(5));
        boolean deleted = Integer.parseInt(cursor.getString(6)) == 1;

        Ad_photo adPhoto = new Ad_photo(id, ad_id, url, local_path, main_photo, external_id, deleted);
        adPhoto.setSyncStatus(Integer.parseInt(cursor.getString(7)));
        adPhoto.setnSyncErrors(Integer.parseInt(cursor.getString(8)));

        return adPhoto;
    }

}
