/*
 * Downloads the PAA groups-and-forms JSON as a stream and passes the reader to PAAFieldSql, which
 * stores it between open and close. failed records whether storing reported false.
 */
package pt.taltero.adlabdealer.sync;

import android.app.Activity;

import com.google.gson.stream.JsonReader;

import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.sqlite.PAAFieldSql;
import pt.taltero.adlabdealer.utils.UtilJson;
import pt.taltero.lib.util.Log;

public class SyncPaaGroupsAndFieldsRunnable implements Runnable {
	Activity activity;
	/** Set when the reply could not be stored; the old groups, fields and combos then stay. */
	public boolean failed;
	
	
	public SyncPaaGroupsAndFieldsRunnable(Activity activity) {
		this.activity = activity;
	}
	

	@Override
	public void run() {
		Log.i("init groups and forms");
		UtilJson util_json = new UtilJson();
		JsonReader json_reader = util_json.getJson(Config.getPPAGroupsAndFormsUrl());
		
		
		// A null reader skips storing and leaves failed unchanged, which is false on a fresh
		// instance.
		if (json_reader != null) {
		

			PAAFieldSql paaHelper = new PAAFieldSql(activity);
			paaHelper.open();
			
			
			failed = !paaHelper.createPaaGroupsAndFieldsFromReader(json_reader);
			
			
			paaHelper.close();

			Log.i("end groups and forms");
			
		}
	}
}
