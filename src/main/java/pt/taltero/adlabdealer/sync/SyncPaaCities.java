package pt.taltero.adlabdealer.sync;

import android.app.Activity;
import android.content.Context;

import com.google.gson.stream.JsonReader;

import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.sqlite.PAAFieldSql;
import pt.taltero.adlabdealer.utils.UtilJson;
import pt.taltero.lib.util.Log;

/**
 * Downloads the PAA cities and stores them through PAAFieldSql.
 */
public class SyncPaaCities implements Runnable {
	Activity activity;
	
	
	public SyncPaaCities(Activity activity) {
		this.activity = activity;
	}
	

	@Override
	public void run() {
		UtilJson util_json = new UtilJson();
		JsonReader json_reader = util_json.getJson(Config.getPPACitiesUrl());
		
		
		// A null reader means the download failed; nothing is written.
		if (json_reader != null) {
		

			PAAFieldSql paaHelper = new PAAFieldSql(activity);
			paaHelper.open();
			
			
			// The city rows are replaced by the reply. When it can't be stored, the paa sync date
			// is cleared so that the next sync fetches the catalogue again.
			if (!paaHelper.createCitiesFromReader(json_reader)) {
				activity.getSharedPreferences("pt.taltero.adlabdealer", Context.MODE_PRIVATE).edit().putString("pt.taltero.adlabdealer.paalastsyncdate", "").apply();
			}
			
			
			paaHelper.close();

			Log.i("end paa cities");
			
		}
	}
}
