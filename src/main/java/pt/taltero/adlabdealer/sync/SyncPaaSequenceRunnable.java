package pt.taltero.adlabdealer.sync;

import android.app.Activity;

import com.google.gson.stream.JsonReader;

import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.sqlite.PAASequenceSql;
import pt.taltero.adlabdealer.utils.UtilJson;
import pt.taltero.lib.util.Log;

/**
 * Replaces the local PAA sequences with the list from Config.getPPASequenceUrl().
 */
public class SyncPaaSequenceRunnable implements Runnable {
	Activity activity;
	/** Set when the reply could not be stored; the old sequences then stay. */
	public boolean failed;
	
	
	public SyncPaaSequenceRunnable(Activity activity) {
		this.activity = activity;
	}
	

	@Override
	public void run() {
		Log.i("init sequence");
		UtilJson util_json = new UtilJson();
		JsonReader json_reader = util_json.getJson(Config.getPPASequenceUrl());
		
		
		// A null reader leaves the stored sequences unchanged.
		if (json_reader != null) {
		

			PAASequenceSql paaHelper = new PAASequenceSql(activity);
			paaHelper.open();
			
			// Old rows are replaced by the reply, so only the sequences in this response are kept.
			failed = !paaHelper.createPaaSeqsFromReader(json_reader);
			
			paaHelper.close();

			Log.i("end sequence");
			
		}
	}
}
