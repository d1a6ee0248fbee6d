/*
 * Provides one process-wide SQLiteOpenHelper for adlabdealer.db that creates every table on a
 * fresh install and migrates older schemas step by step. It also reference-counts a single
 * writable connection shared by the *Sql classes. The first openDatabase() opens that connection
 * and the matching last closeDatabase() closes it, so the two calls must be paired.
 */
package pt.taltero.adlabdealer.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.crashlytics.android.Crashlytics;

import java.util.concurrent.atomic.AtomicInteger;

import pt.taltero.lib.util.Log;

public class AdlabdealerSqlHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "adlabdealer.db";
	/**
	 * Fresh installs run only onCreate, so raising this needs a new case in updateDBVersion plus
	 * the same change in the table's create string.
	 */
	private static final int DATABASE_VERSION = 4;
	private static final String TAG = "AdlabdealerSqlHelper - ";


    /**
     * Counts openDatabase calls not yet matched by closeDatabase.
     */
    private static AtomicInteger mOpenCounter = new AtomicInteger();

    private static AdlabdealerSqlHelper sInstance;
    private SQLiteDatabase mDatabase;

	/**
	 * A lazy singleton built on the application context. synchronized keeps concurrent first calls
	 * from creating two helpers.
	 */
	public static synchronized AdlabdealerSqlHelper getInstance(Context context){
		if (sInstance == null)
			sInstance = new AdlabdealerSqlHelper(context.getApplicationContext());

		return sInstance;
	}

    /**
     * Only the call that lifts the count from 0 to 1 obtains the database, and later callers share
     * that same object. It goes through sInstance, which getInstance sets.
     */
    public synchronized SQLiteDatabase openDatabase() {
        if(mOpenCounter.incrementAndGet() == 1) {
            // Opening new database
            mDatabase = sInstance.getWritableDatabase();
        }
        Log.i(TAG + "openDatabase() mOpenCounter = " + mOpenCounter);
        return mDatabase;
    }

    /**
     * Only the close that brings the count back to 0 closes the connection. Each call must match
     * an earlier openDatabase.
     */
    public synchronized void closeDatabase() {
        if(mOpenCounter.decrementAndGet() == 0) {
            // Closing database
            mDatabase.close();

        }
        Log.i(TAG + "closeDatabase() mOpenCounter = " + mOpenCounter);
    }



	private AdlabdealerSqlHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(UserSql.USERS_CREATE);
		database.execSQL(AdSql.ADS_CREATE);
		database.execSQL(PAACategorySql.PAACATEGORY_CREATE);
		database.execSQL(PAAGroupSql.PAAGROUP_CREATE);
		database.execSQL(PAAFieldSql.PAAFIELD_CREATE);
		database.execSQL(PAAComboSql.PAACOMBO_CREATE);
		database.execSQL(PAASequenceSql.PAASEQUENCE_CREATE);
		database.execSQL(AdAttrSql.ADATTR_CREATE);
        database.execSQL(AdPicsSql.ADPICS_CREATE);
        database.execSQL(RequestSql.REQUESTS_CREATE);
        database.execSQL(FormulaTypeSql.FORMULA_CREATE);
        database.execSQL(LeadSql.getCreateTableSQL());
        database.execSQL(LeadReplySql.getCreateTableSQL());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("onUpgrade", "onUpgrade: "+oldVersion+" :: "+newVersion);
		try {
			for (int version = oldVersion + 1; version <= newVersion; version++)
				updateDBVersion(db, version);
		} catch (SQLiteException ex) {
			Crashlytics.logException(ex);
			Log.e(TAG, "onUpgrade: "+ex.getLocalizedMessage());
			throw ex;
		}
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The default SQLiteOpenHelper behaviour throws, so a database newer than DATABASE_VERSION
		// cannot be opened.
		super.onDowngrade(db, oldVersion, newVersion);
	}

	/**
	 * Versions without a case, such as 1, do nothing.
	 */
	private void updateDBVersion(SQLiteDatabase db, int version){
		Log.w("updateDBVersion", "updateDBVersion: "+version);
		switch (version){
			case 2:
				db.execSQL("ALTER TABLE "+UserSql.TABLE_USERS+" ADD COLUMN country_name TEXT;");
				db.execSQL("ALTER TABLE "+UserSql.TABLE_USERS+" ADD COLUMN region_id INTEGER;");
				db.execSQL("ALTER TABLE "+UserSql.TABLE_USERS+" ADD COLUMN region_name TEXT;");
				db.execSQL("ALTER TABLE "+UserSql.TABLE_USERS+" ADD COLUMN county_id INTEGER;");
				db.execSQL("ALTER TABLE "+UserSql.TABLE_USERS+" ADD COLUMN county_name TEXT;");
				db.execSQL("ALTER TABLE "+UserSql.TABLE_USERS+" ADD COLUMN city_id INTEGER;");
				db.execSQL("ALTER TABLE "+UserSql.TABLE_USERS+" ADD COLUMN city_name TEXT;");
				break;
			case 3:
				db.execSQL("ALTER TABLE "+PAAComboSql.TABLE_PAACOMBO+" ADD COLUMN field_id INTEGER DEFAULT 0;");
				break;
			case 4:
				// Same defaults as ADPICS_CREATE, so existing photos start at status 0 with no
				// errors.
				db.execSQL("ALTER TABLE "+AdPicsSql.TABLE_ADPICS+" ADD COLUMN sync_status INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE "+AdPicsSql.TABLE_ADPICS+" ADD COLUMN n_sync_errors INTEGER DEFAULT 0;");
				break;
		}
	}

}
