/*
 * Loads the app's start-up configuration from a URL, stores its general settings in the
 * "pt.taltero.adlabdealer" SharedPreferences, starts UtilIntercom on the UI thread, writes the
 * formula types to SQLite and then posts EventSyncInitDataFinished. run() only delegates to the
 * static SyncInitData, which can also be called directly and returns whether every step succeeded.
 */
package pt.taltero.adlabdealer.sync;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.taltero.adlabdealer.events.EventSyncInitDataFinished;
import pt.taltero.adlabdealer.sqlite.FormulaTypeSql;
import pt.taltero.adlabdealer.utils.UtilIntercom;
import pt.taltero.adlabdealer.utils.UtilJson;
import pt.taltero.lib.util.Log;

public class SyncInitDataRunnable implements Runnable {
	Activity activity;
	String url;
	private static final String TAG = "SyncInitDataRunnable";
	
	public SyncInitDataRunnable (Activity activity, String url) {
		this.activity = activity;
		this.url = url;
	}

	
	@Override
	public void run() {
		SyncInitData(activity, url);
	}
	

	/**
	 * Returns false when the reply is null, error_code is not 0, or a required key is missing or
	 * of the wrong type, since each get* call throws JSONException and the catch turns that into
	 * false.
	 */
	public static boolean SyncInitData(Activity activity, String url) {
		Log.i(TAG , String.format("SyncInitData: %s", url));
		UtilJson util_json = new UtilJson();
		JSONObject json_obj = util_json.getJsonObj(url);
		
		
		if (json_obj == null) {
			
	        return false;
		} else {
		
		    try {
		    	// A reply without error_code also throws here, so it counts as a failure.
		    	if (json_obj.getInt("error_code") !=0)
		    		return false;
	    	
		    	JSONObject data_obj = json_obj.getJSONObject("data"); 
	    	
		    	JSONObject general_data = data_obj.getJSONObject("Data");
		
	    	
		    	String phone = general_data.getString("office_phone_number");
		    	String performance = general_data.getString("performance_text");
		    	String stats = general_data.getString("stats_text");
		    	String trends = general_data.getString("trends_text");
		    	// optString gives "" for an absent key, so these three may be missing and are then
		    	// stored as empty strings.
		    	String trialDays = general_data.optString("plan_free_trial_days");
                String introMainText = general_data.optString("intro_main_text");
                String dealerTypeText = general_data.optString("dealer_type_text");
                boolean show_cents = false;
		    	// Only exactly 1 turns a flag on: 0 or 2 both give false. This key is required,
		    	// while the optInt flags below treat an absent key as 0.
		    	if (general_data.getInt("show_cents_on_advert") == 1) {
		    		show_cents = true;
                }
                boolean trialScreens = false;
                if (general_data.optInt("show_trial_screens") == 1) {
                    trialScreens = true;
                }
                boolean intercomActive = false;

                if ( general_data.optInt("intercom_enabled", 0) == 1) {
                    intercomActive = true;
                }
		    	boolean topAdsMenu = false;
		    	
		    	if (general_data.optInt("show_top_ads_menu", 0) == 1) {
		    		topAdsMenu = true;
                }
                String privacyPoliceUrl = general_data.optString("privacy_police_url", "");
		    	
		    	int ads_per_page = 10;
		    	// ads_perpage must be present, or getString throws and the whole sync fails, but a
		    	// non-numeric value such as "ten" falls back to 10 while "25" gives 25.
		    	try {
		    		ads_per_page = Integer.parseInt(general_data.getString("ads_perpage"));
	            } catch (NumberFormatException numEx){
	    	    	ads_per_page = 10;
	            }
		   
		    	Log.i(String.format("show cents: %s", show_cents));
		    	SharedPreferences prefs = activity.getSharedPreferences("pt.taltero.adlabdealer", Context.MODE_PRIVATE);
	
		    	SharedPreferences.Editor editor = prefs.edit();

		    	editor.putString("pt.taltero.adlabdealer.sphone", phone);
		    	editor.putString("pt.taltero.adlabdealer.tperformance", performance);
		    	editor.putString("pt.taltero.adlabdealer.ttrendsk", trends);
		    	editor.putString("pt.taltero.adlabdealer.tstats", stats);
		    	editor.putBoolean("pt.taltero.adlabdealer.scents", show_cents);
		    	editor.putInt("pt.taltero.adlabdealer.appage", ads_per_page);
		    	editor.putBoolean("pt.taltero.adlabdealer.showtrialscreen", trialScreens);
		    	editor.putString("pt.taltero.adlabdealer.plan_free_trial_days", trialDays);
		    	editor.putBoolean("pt.taltero.adlabdealer.intercom_active", intercomActive);
                editor.putString("pt.taltero.adlabdealer.text_intro_main", introMainText);
                editor.putString("pt.taltero.adlabdealer.text_dealer_type", dealerTypeText);
		    	editor.putBoolean("pt.taltero.adlabdealer.menushowtopads", topAdsMenu);
		    	editor.putString("pt.taltero.adlabdealer.url_privacy_policy", privacyPoliceUrl);
		    	// apply() updates the in-memory preferences at once and writes to disk in the
		    	// background, so readers in this process see the new values right away.
		    	editor.apply();

                // Posted to the main thread, so it runs later while this worker thread goes on,
                // and it still runs even if reading Types below fails.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UtilIntercom.init(activity.getApplication());
                    }
                });
		    	
		    	// A missing Types array throws after the preferences have been applied, so those
		    	// settings stay stored while the method returns false and posts no event.
		    	JSONArray formula_types = data_obj.getJSONArray("Types");
	
		    	FormulaTypeSql ftypes_sql = new FormulaTypeSql(activity);
		    	ftypes_sql.open();
	
		    	ftypes_sql.add_foruma_types(formula_types);

	
		    	ftypes_sql.close();
		    	
		    	
		    	
		    	// Posted only after every step has succeeded, so subscribers can rely on both the
		    	// preferences and the formula types being in place.
		    	EventBus.getDefault().post(new EventSyncInitDataFinished());
		    	
	        } 
	    	catch (JSONException e) {
	    		Log.e("catch error", e.getLocalizedMessage());
	    		e.printStackTrace();
	    		return false;
	        } 

	        return true;
		}
	}


}
