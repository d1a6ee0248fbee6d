/*
 * Fetches the user's ads for the cookie as a whole JSONObject and parses them with AdParser.
 * Results are reported to the handler on the worker thread that runs this task, with -1 as
 * parserId in every callback. Each exit from run calls exactly one of onDownloadError or
 * onDownloadedData before decrementing aint, so a counter shared by several tasks drops by one per
 * task.
 */
package pt.taltero.adlabdealer.sync;

import android.app.Activity;
import android.app.ProgressDialog;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.models.Ad;
import pt.taltero.adlabdealer.parser.AdParser;
import pt.taltero.adlabdealer.utils.UtilJson;
import pt.taltero.lib.util.Log;

/**
 * Downloads the user's ads, parses them into Ad objects and hands them to IDownloadAds; aint is
 * decremented once the parsed list or the error has been delivered.
 */
public class SyncUserAdsRunnable implements Runnable {

	ProgressDialog progressdialog;
	Activity activity;
	AtomicInteger aint;
	String user_cookie;
	
	IDownloadAds handler;
	
	
	public SyncUserAdsRunnable (Activity activity, ProgressDialog progressdialog, AtomicInteger aint, String user_cookie, IDownloadAds handler) {
		this.activity = activity;
		this.progressdialog = progressdialog;
		this.aint = aint;
		this.user_cookie = user_cookie;
		this.handler = handler;
	}

	@Override
	public void run() {
		Log.i("init ADS");
		UtilJson util_json = new UtilJson();
		JSONObject json_obj = util_json.getJsonObj(Config.getUserAdsUrl(user_cookie));
		Log.i(String.format("url: %s", Config.getUserAdsUrl(user_cookie)));
		if (json_obj == null) {
			// A null reply is reported with an empty Throwable because there is no exception to
			// pass on.
			handler.onDownloadError(-1, new Throwable());
			aint.decrementAndGet();
			
			Log.e("ADS json == null");
			return;
		} 
		
		ArrayList<Ad> ads = new ArrayList<Ad>();
    	try {
			ads = AdParser.parseUserAds(json_obj);
		} catch (JSONException e) {
			e.printStackTrace();
			handler.onDownloadError(-1, e);
			aint.decrementAndGet();
			
			Log.e("ADS exception");
			return;
		}
    	 // This callback runs on the worker thread, so a handler that touches views has to switch
    	 // to the UI thread itself.
    	 handler.onDownloadedData(-1, ads);
    	aint.decrementAndGet();
    	
    	Log.i("end ADS");
		
	}

	/**
	 * The parserId argument tells the callbacks which source reported. This class always passes
	 * -1.
	 */
	public interface IDownloadAds {
		public void onDownloadStart(int parserId);
        public void onDownloadedData(int parserId, ArrayList<Ad> ads);
        public void onDownloadError(int parserId, Throwable ex);
	}
}
