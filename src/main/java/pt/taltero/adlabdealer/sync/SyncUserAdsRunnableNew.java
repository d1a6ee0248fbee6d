/*
 * Streams the user's ads into AdSql. It then fetches the bump-ads JSON and uses it to update the
 * ad pages, and finally saves the ads update date through Util.
 */
package pt.taltero.adlabdealer.sync;

import android.content.Context;

import com.google.gson.stream.JsonReader;

import org.json.JSONObject;

import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.sqlite.AdSql;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.adlabdealer.utils.UtilJson;
import pt.taltero.lib.util.Log;

public class SyncUserAdsRunnableNew implements Runnable {

	Context activity;
	String user_cookie;

	
	public SyncUserAdsRunnableNew (Context activity, String user_cookie) {
		this.activity = activity;
		this.user_cookie = user_cookie;
	}


	@Override
	public void run() {
		Log.i("init ADS");
		UtilJson util_json = new UtilJson();
		JsonReader json_reader = util_json.getJson(Config.getUserAdsUrl(user_cookie));
		Log.i(String.format("url: %s", Config.getUserAdsUrl(user_cookie)));

		// With no reader, nothing is stored, the bump-ads request is skipped and the update date
		// is not saved.
		if (json_reader == null) {
			Log.i("ADS json == null");
		} else {


			AdSql asql = new AdSql(activity);
			asql.open();
			asql.createUserAdsFromReader(json_reader);
			asql.close();


			// The same AdSql is opened again for this second step. A null bump-ads reply leaves
			// the pages as they are, and the date below is still saved.
			JSONObject json_obj = util_json.getJsonObj(Config.getBumpAds(user_cookie));

			if (json_obj != null) {
				asql.open();
				asql.update_ads_pages(json_obj);
				asql.close();
			}

			Util.save_update_ads_date(activity);


			Log.i("end ADS");
		}
	}

}
