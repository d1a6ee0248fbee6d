/*
 * Uploads locally changed ads to the server from a background thread. A start command launches a
 * worker only while isRunning is false and the network is up. The worker rereads the cookie and,
 * if it is set, syncAd takes ads from AdSql one at a time. For each ad the resolve value picks
 * publish_ad, merge_ad or a conflict check before publishing, and network, error_code and JSON
 * failures requeue the ad through inc_error_set_queued. Each step broadcasts AD_UPDATE_ACTION so
 * screens can refresh, and a successful publish queues the ad's photos and starts
 * PublishPhotosService.
 */
package pt.taltero.adlabdealer.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.models.Ad;
import pt.taltero.adlabdealer.models.Ad_attr;
import pt.taltero.adlabdealer.models.PAAfield;
import pt.taltero.adlabdealer.parser.AdParser;
import pt.taltero.adlabdealer.sqlite.AdAttrSql;
import pt.taltero.adlabdealer.sqlite.AdPicsSql;
import pt.taltero.adlabdealer.sqlite.AdSql;
import pt.taltero.adlabdealer.sqlite.PAAFieldSql;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.adlabdealer.utils.UtilIntercom;
import pt.taltero.adlabdealer.utils.UtilJson;
import pt.taltero.lib.util.Log;

public class PublishAdsService extends Service {
	/**
	 * Set before the worker starts and cleared when it finishes, so later start commands skip
	 * launching a second worker while one runs.
	 */
	AtomicBoolean isRunning;
	/**
	 * Read in onCreate and again on the worker thread before each run, so a cookie saved after the
	 * service was created is still used.
	 */
	String cookie;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		isRunning = new AtomicBoolean(false);
		SharedPreferences prefs = getSharedPreferences(
				"pt.taltero.adlabdealer", Context.MODE_PRIVATE);
		cookie = prefs.getString("pt.taltero.adlabdealer.cookie", "");

		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (!isRunning.get() && Util.isNetworkAvailable(this)) {
			isRunning.set(true);
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					SharedPreferences prefs = getSharedPreferences(
							"pt.taltero.adlabdealer",
							Context.MODE_PRIVATE);
					cookie = prefs.getString("pt.taltero.adlabdealer.cookie",
							"");
					// With no stored cookie nothing is sent, and the flag is still cleared so a
					// later start can try again.
					if (!cookie.equals("")) {
						syncAd();
					}
					isRunning.set(false);
				}

			});
			t.start();
		}
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate and this method again.
		return Service.START_STICKY;
	}

	private void syncAd() {
		AdSql asql;
		// The loop ends when getUserAdSync returns null or when a conflict is found.
		while (true) {
			asql = new AdSql(PublishAdsService.this);
			asql.open();
			Ad ad = asql.getUserAdSync(0);
			if (ad != null) {
				// The ad's state is set to 3 and the database is closed before any network call;
				// each branch below opens its own database helper.
				asql.setState(ad.getInternal_id(), 3);
				asql.close();
				sendBroadcast();

				// Resolve 1 publishes the local ad as it is and resolve 2 replaces it with the
				// server copy. Any other value first checks for a conflict when the ad already has
				// a server id.
				if (ad.getResolve() == 1) {
					publish_ad(ad);
					sendBroadcast();
				} else if (ad.getResolve() == 2) {
					merge_ad(ad);
					sendBroadcast();
				} else {
					if (ad.getId() != -1) {
						Boolean conflict = verify_ad_conflict(ad);
						if (conflict == null) {
							// The check failed and requeued the ad: it is not published unchecked.
							sendBroadcast();
							continue;
						}
						if (conflict) {
							// asql was closed above, so it is reopened just to flag the conflict;
							// returning here stops processing any further ads in this run.
							asql.open();
							asql.setConflict(ad.getInternal_id(), true);
							asql.close();
							sendBroadcast();
							return;
						}
					}
					// Ads with id -1 have no server copy and are posted as new without a check.
					publish_ad(ad);
					sendBroadcast();
				}

			} else {
				break;
			}
		}
		// The loop breaks only right after a fetch that returned null, with the database still
		// open, so it is closed here.
		asql.close();
	}

	/**
	 * Returns true only when the server's LastEdited string differs from the local date formatted
	 * by Util.dateToString, so both formats must match. On a network, error_code or JSON failure
	 * the ad is requeued and null is returned, and syncAd then does not publish it.
	 */
	private Boolean verify_ad_conflict(Ad ad) {
		Boolean return_b = null;

		String url = Config.getAdDetail(cookie, ad.getId());
		UtilJson util_json = new UtilJson();
		JSONObject json_obj = util_json.getJsonObj(url);
		if (json_obj == null) {
			inc_error_set_queued(ad);
		} else { // there is a jsonObject
			try {
				int error_code = json_obj.getInt("error_code");

				if (error_code != 0) {
					inc_error_set_queued(ad);
				} else {
					JSONObject data = json_obj.getJSONObject("data");
					JSONObject adRec = data.getJSONObject("AdRecord");
					String edit_date = adRec.getString("LastEdited");

					Log.i(url);
					return_b = !Util.dateToString(ad.getLastEdited()).equals(edit_date);
				}

			} catch (JSONException e) {
				inc_error_set_queued(ad);
			}
		}

		return return_b;
	}

	// This method will upload the ad to the server
	// If ad is online, then it will be edited by sending the ad_id
	// otherwise a new ad will be posted
	// afterwards the ad's photos are queued and uploaded by PublishPhotosService

	private boolean publish_ad(Ad ad) {
		boolean return_b = false;

		String url;
		// An id of -1 means the ad has never been posted, so the post URL is used; any other id
		// edits that server ad.
		if (ad.getId() != -1) {
			url = Config.getEditAd(cookie, ad.getId());
			UtilIntercom.logGenericAdEvent(ad, "Edit ad");
		} else {
			url = Config.getPostAd(cookie);
			UtilIntercom.logGenericAdEvent(ad, "Created ad");

		}

		// start post's params

		ArrayList<NameValuePair> vals = new ArrayList<NameValuePair>();

		AdAttrSql asql = new AdAttrSql(this);
		asql.open();
		HashMap<String, Ad_attr> ad_attrs = asql.getAdAttrs(ad
				.getInternal_id());
		asql.close();

		AdPicsSql psql = new AdPicsSql(this);
		psql.open();
		psql.getAdPics(ad.getInternal_id(), false);
		psql.getAdPics(ad.getInternal_id(), true);

		psql.close();

		PAAFieldSql paafsql = new PAAFieldSql(this);
		paafsql.open();
		HashMap<String, PAAfield> fields = paafsql.getPAAFielsdHash();
		paafsql.close();

		// Only attributes whose key is a known PAA field are sent, and JQPhotos is always left
		// out.
		for (Ad_attr ad_attr : ad_attrs.values()) {
			if (fields.containsKey(ad_attr.getKey()) && !ad_attr.getKey().equals("JQPhotos")) {
				vals.add(new BasicNameValuePair(ad_attr.getKey(), ad_attr
						.getValue()));
			}
		}

		vals.add(new BasicNameValuePair("type_id", "" + ad.getType_id()));
		vals.add(new BasicNameValuePair("cat_id", "" + ad.getCat_id()));
		JSONArray ja = new JSONArray();
		// The images list is always sent as an empty JSON array "[]"; photos are uploaded one by
		// one by PublishPhotosService after the ad is saved.
		vals.add(new BasicNameValuePair("images", ja.toString()));

		Log.i("json posted: " + vals.toString());
		// end post's params

		JSONObject json = UtilJson.callPostService(url, vals);

		if (json == null) {
			inc_error_set_queued(ad);
		} else {
			Log.i("json: " + json.toString());
			try {
				int error_code = json.getInt("error_code");

				if (error_code != 0) {
					inc_error_set_queued(ad);
				} else {
					JSONObject data = json.getJSONObject("data");
					JSONArray adRecArray = data.getJSONArray("AdRecord");

					// The post and edit response carries AdRecord as an array, and only its first
					// entry is used; the detail response read by merge_ad carries a single object.
					JSONObject jsonAd = adRecArray.getJSONObject(0);
					Ad new_ad = AdParser.parseAd(jsonAd);

					AdSql adsql = new AdSql(this);
					adsql.open();
					// The parsed ad takes the local internal id, so the server's data is stored
					// against the same local ad.
					new_ad.setInternal_id(ad.getInternal_id());
					adsql.syncAd(new_ad, true);
					adsql.close();

					return_b = true;

                    AdPicsSql adPicsSql = new AdPicsSql(this);
                    adPicsSql.open();

                    // Photos are queued only after the ad is saved, because PublishPhotosService
                    // reads the ad's server id from this record for each upload.
                    adPicsSql.updatePhotoStatusToQueuedInAd(ad.getInternal_id());
                    adPicsSql.close();

                    Intent msgIntent = new Intent(getApplicationContext(), PublishPhotosService.class);
                    startService(msgIntent);

				}

			} catch (JSONException e) {
				// A JSON failure after the request went through is also requeued with an error
				// count, and reported to Crashlytics.
				inc_error_set_queued(ad);
	            Crashlytics.logException(e);
			}
		}

		return return_b;
	}

	// updates ad's local data, when local and online is different, a resolve is
	// made
	private boolean merge_ad(Ad ad) {
		boolean ret = false;

		try {
			// Resolve 2 takes the server's copy: the ad detail replaces the local data and nothing
			// is uploaded.
			String url = Config.getAdDetail(cookie, ad.getId());
			UtilJson util_json = new UtilJson();
			JSONObject json_obj = util_json.getJsonObj(url);
			if (json_obj == null) {
				inc_error_set_queued(ad);
			} else { // there is a jsonObject
				int error_code = json_obj.getInt("error_code");

				if (error_code != 0) {
					inc_error_set_queued(ad);
				} else {
					JSONObject data = json_obj.getJSONObject("data");
					JSONObject jsonAd = data.getJSONObject("AdRecord");

					Ad new_ad = AdParser.parseAd(jsonAd);

					AdSql asql = new AdSql(this);
					asql.open();
					new_ad.setInternal_id(ad.getInternal_id());
					asql.syncAd(new_ad, true);
					asql.close();
					ret = true;

				}
			}

		} catch (JSONException e) {
			inc_error_set_queued(ad);
            Crashlytics.logException(e);
		}

		return ret;
	}

	// used to send intent to update the UI
	private void sendBroadcast() {
		// Receivers registered for this action refresh their view of the ads after each state
		// change.
		Intent i = new Intent(
				"pt.taltero.adlabdealer.AD_UPDATE_ACTION");
		sendBroadcast(i);
	}

	private void inc_error_set_queued(Ad ad) {
		// Each call opens and closes its own AdSql, so it does not depend on whether the caller's
		// helper is open.
		AdSql asql = new AdSql(this);
		asql.open();
		asql.setQueuedAndIncrementErrors(ad);
		asql.close();
	}
}
