package pt.taltero.adlabdealer.sync;

import android.app.Activity;

import com.google.gson.stream.JsonReader;

import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.sqlite.PAACategorySql;
import pt.taltero.adlabdealer.utils.UtilJson;
import pt.taltero.lib.util.Log;

/**
 * Replaces the local PAA categories with the list from Config.getPPACategoryUrl().
 */
public class SyncPaaCatsRunnable implements Runnable {
	Activity activity;
	/** Set when the reply could not be stored; the old categories then stay. */
	public boolean failed;
	
	
	public SyncPaaCatsRunnable(Activity activity) {
		this.activity = activity;
	}
	

	@Override
	public void run() {
		Log.i("init cats");
		UtilJson util_json = new UtilJson();
		JsonReader json_reader = util_json.getJson(Config.getPPACategoryUrl());
		
		
		// A failed download leaves the existing categories untouched.
		if (json_reader != null) {
		

			PAACategorySql paaHelper = new PAACategorySql(activity);
			paaHelper.open();
			
			// Old rows are replaced by the reply, so the table mirrors the server list.
			failed = !paaHelper.createPaaCatsFromReader(json_reader);
			
			paaHelper.close();

			Log.i("end sequence");
			
		}
	}

}
