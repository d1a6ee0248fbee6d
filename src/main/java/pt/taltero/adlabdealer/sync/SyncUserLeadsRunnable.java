/*
 * Downloads the user's leads for the cookie as a stream and passes the reader to LeadSql between
 * open and close.
 */
package pt.taltero.adlabdealer.sync;

import android.content.Context;

import com.google.gson.stream.JsonReader;

import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.sqlite.LeadSql;
import pt.taltero.adlabdealer.utils.UtilJson;
import pt.taltero.lib.util.Log;

public class SyncUserLeadsRunnable implements Runnable {
	Context activity;
	String user_cookie;
	
	
	public SyncUserLeadsRunnable(Context activity, String user_cookie) {
		this.activity = activity;
		this.user_cookie = user_cookie;
	}
	

	@Override
	public void run() {
		Log.i("init leads");
		UtilJson util_json = new UtilJson();
		JsonReader json_reader = util_json.getJson(Config.getUserLeadssUrl(user_cookie));
		
		
		// A null reader skips the database, leaving the stored leads untouched.
		if (json_reader != null) {
		

			LeadSql leadHelper = new LeadSql(activity);
			leadHelper.open();
			
			leadHelper.createPaaLeadsFromReader(json_reader);
			
			leadHelper.close();

			Log.i("end leads");
			
		}
	}
}
