/*
 * Lists the user's ads from the local AdSql store and refreshes their page data from the server in
 * a background AsyncTask. On view creation it fills the adapter from the database. If the network
 * is up and the stored last-refresh time is missing or at least 31 whole hours old, it also starts
 * an automatic refresh. The action-bar refresh button starts the same task and stays disabled
 * until onPostExecute re-enables it. onPostExecute also saves the refresh time, reloads the list
 * from the database and toggles the empty-state views. userAds is filled by setStuff and read by
 * updateAdsStatus, so setStuff must run first.
 */
package pt.taltero.adlabdealer.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

import pt.taltero.adlabdealer.AdlabApplication;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.activities.MainActivity;
import pt.taltero.adlabdealer.activities.PaaActivity;
import pt.taltero.adlabdealer.adapters.BumpAdsAdapter;
import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.models.Ad;
import pt.taltero.adlabdealer.sqlite.AdSql;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.adlabdealer.utils.UtilActionBar;
import pt.taltero.adlabdealer.utils.UtilJson;
import pt.taltero.lib.interfaces.ResumableFragment;
import pt.taltero.lib.util.Log;
import pt.taltero.mvtracking.MVTrackingOLD.MVTracking;

public class BumpAdsFragment extends Fragment implements ResumableFragment {

	private final static String 	TAG 																= "BumpAdsFragment - ";

	/**
	 * Holds the max_leads_key preference parsed as an int, falling back to 10 when the preference
	 * is absent or empty.
	 */
	int	page																									= 0;

	AdSql 							adHelper;
	ArrayList<Ad> 					userAds;
	BumpAdsAdapter 					mAdapter;
	ListView 						lvAds;
	RelativeLayout					placeFreeAdLayout;
	ImageView 						emptyImage;
	TextView 						emptyText;
	
	/**
	 * Read by onPrepareOptionsMenu to enable the refresh item. It is cleared when a manual refresh
	 * starts and set back to true in onPostExecute.
	 */
	boolean 						button_active_flag 																= true;
	
	//async tasks
	BumpAdRefresh					bumpRefresh;
	
	public BumpAdsFragment() {}

	public static BumpAdsFragment newInstance() {

		return new BumpAdsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		setHasOptionsMenu(true);					//this is so the fragment can create its own action bar menu

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View 				rootView 																		= inflater.inflate(R.layout.fragment_bump, container, false);

		//analytics
		Util.sendAnalytic(((AdlabApplication)getActivity().getApplication()), "Boost Ads");
		
		//analytics_MVT
		MVTracking.getInstance(getActivity().getApplicationContext()).track_click(getActivity().getApplicationContext(), Config.getMVTrackingUrl(), 9);
		
		emptyImage 																							= (ImageView) rootView.findViewById(R.id.empty_iv);
		emptyText 																							= (TextView) rootView.findViewById(R.id.empty_tv);
		placeFreeAdLayout 																					= (RelativeLayout) rootView.findViewById(R.id.place_free_ad_link);
		
		initializeStuff(rootView);
		
		// The && short-circuits, so the stored sync date is only checked when the network is
		// available. An automatic refresh leaves the refresh button enabled.
		if(Util.isNetworkAvailable(getActivity()) && needToSyncBump()){
			
			bumpRefresh 																					= new BumpAdRefresh(getActivity());
			bumpRefresh.execute("" );
			
			Toast.makeText(getActivity(),
					getString(R.string.bump_refresh_auto),
					Toast.LENGTH_SHORT).show();
		}

		return rootView;
	}

	private void initializeStuff(View rootView) {

		ActionBar 			actionBar;
		
		actionBar 																							= UtilActionBar.getActionBar(getActivity());
		actionBar.setTitle(getActivity().getString(R.string.bump_ads_ab));
		
		adHelper 																							= new AdSql(getActivity());

		//listview of ads
		mAdapter 																							= new BumpAdsAdapter(getActivity(), R.layout.row_bump_ads);
		lvAds 																								= (ListView) rootView.findViewById(R.id.lv_bump_ads);
		lvAds.setAdapter(mAdapter);
		
		//set page
		SharedPreferences 	prefs 																			= PreferenceManager.getDefaultSharedPreferences(getActivity());
		String max_page 																					= prefs.getString(getActivity().getString(R.string.max_leads_key), "10");
		// An empty stored string is replaced here because Integer.parseInt would throw
		// NumberFormatException on it.
		if("".equals(max_page)) max_page 																	= "10";

		page 																								= Integer.parseInt(max_page);
		Log.i("Page: " + page);
		
		// Must run before the size check below, because setStuff is what assigns userAds.
		setStuff();
		
		// The empty-state views are set up here only when nothing was loaded. The place-ad link is
		// wired at creation, so it works when a later refresh empties the list.
		if(userAds.size() == 0){
			updateAdsStatus();
		}
		placeFreeAdLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), PaaActivity.class);
				startActivity(i);
			}
		});

	}
	
	/**
	 * Shows the empty-state image, text and place-ad link when userAds is empty, and hides all
	 * three otherwise. userAds must already be assigned by setStuff, or the size call fails.
	 */
	private void updateAdsStatus(){

		if(userAds.size() == 0){
			emptyImage.setVisibility(View.VISIBLE);
			emptyText.setVisibility(View.VISIBLE);
			placeFreeAdLayout.setVisibility(View.VISIBLE);
		} else {
			//clean empty_list message
			emptyImage.setVisibility(View.GONE);
			emptyText.setVisibility(View.GONE);
			placeFreeAdLayout.setVisibility(View.GONE);
		}

	}
	
	/**
	 * Opens the helper, reads ads through getUserAdsPageGreaterThan with 0 and the ads-per-page
	 * setting, closes the helper, then hands the list to the adapter. It runs at creation and
	 * again after each successful refresh.
	 */
	private void setStuff() {
		
		adHelper.open();
		
		userAds															= adHelper.getUserAdsPageGreaterThan(0, Util.get_ads_per_page(getActivity()));
		
		adHelper.close();
		
		mAdapter.addBumpAds(userAds);

	}
	
	@Override
	public void onResumeFragment(){
		// Runs when the host resumes this fragment through ResumableFragment; the cast means the
		// host must be MainActivity.
		MainActivity ma = ((MainActivity)getActivity());
		ma.setPosition(4);

		Util.setActionBarMain(ma);

	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		
		super.onPrepareOptionsMenu(menu);
		// Clearing first drops items added by the activity or other fragments, so only the refresh
		// menu shows. supportInvalidateOptionsMenu makes this method run again, which is how
		// button_active_flag reaches the item.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.actionbar_refresh, menu);
		//our button
		menu.findItem(R.id.action_refresh)
			.setEnabled(button_active_flag);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean 		handled 									= true;
		
		if(item.getItemId() == R.id.action_refresh) {
			
			if(Util.isNetworkAvailable(getActivity())){
				
				bumpRefresh 										= new BumpAdRefresh(getActivity());
				bumpRefresh.execute("");
				
				// Disables the button until the task finishes. Invalidating the menu makes
				// onPrepareOptionsMenu re-run with the flag now false.
				button_active_flag 									= false;
				getActivity().supportInvalidateOptionsMenu();
			} else {
				Toast.makeText(getActivity(), getActivity().getString(R.string.no_net_activate), 
						Toast.LENGTH_SHORT).show();
				
				// Without a network no task starts, and the return value comes from the
				// superclass.
				handled 									= super.onOptionsItemSelected(item);
			}

		}else {
			
			handled 										= super.onOptionsItemSelected(item);
			
		}
		
		return handled;
		
	}
	
	/**
	 * Returns true when no refresh date is stored. Otherwise it compares now with the stored date
	 * in whole hours and returns false at 30 or fewer. For example, a refresh 30h59m ago truncates
	 * to 30 and skips the sync, while 40h30m ago gives 40 and syncs.
	 */
	private boolean 							needToSyncBump() {
			
			boolean 		result 										= true;
			
			 Activity 		act 										= getActivity();
			 SharedPreferences 	prefs 									= act.getSharedPreferences("pt.taltero.adlabdealer",
					 													Context.MODE_PRIVATE);
			 String last_paa_date 										= prefs.getString("pt.taltero.adlabdealer.paalastsyncbumpdate", "");
			
			if(!last_paa_date.equals("")){		
				Date dat 												= new Date();
				Date l_paa_date 										= Util.stringToDate(last_paa_date);
				// Integer division by 3,600,000 ms truncates to whole hours, so partial hours
				// never count.
				Long diff 												= ((dat.getTime() - l_paa_date.getTime())/(1000*60*60));
				int difference 											= (int) (long) diff;
				if(difference <= 30){
					result 												= false;
				}
			}
			
			return result;
		}
	
	/**
	 * Writes the current time under the key that needToSyncBump reads; commit saves synchronously.
	 * It is called after failed refreshes too, so a failure also delays the next automatic
	 * refresh.
	 */
	private void 				updateSyncBumpDate(Activity act) {
		
		SharedPreferences 		prefs 										= act.getSharedPreferences("pt.taltero.adlabdealer",
																					Context.MODE_PRIVATE);
		prefs.edit()
			 .putString("pt.taltero.adlabdealer.paalastsyncbumpdate", Util.dateToString(new Date()))
			 .commit();
		
	}
	
	/**
	 * doInBackground runs off the UI thread and only touches preferences, the network and the
	 * database. onPostExecute runs on the UI thread and does all the view updates.
	 */
	private class BumpAdRefresh extends AsyncTask<String, Void, Boolean> {
		
		Context 			context;
		/**
		 * The only failure text shown; onPostExecute displays it when the fetch returned null.
		 */
		String 				msg 														= "Error.";
		
		public BumpAdRefresh(Context c) {
			
			context 															= c;
			
		}

		@Override
		protected Boolean doInBackground(String... params) {

			String 			cookie;
			AdSql 			asql;
			
			Boolean 		success 												= false;
			
	    	SharedPreferences prefs 											= context.getSharedPreferences("pt.taltero.adlabdealer",
								    													Context.MODE_PRIVATE);
			// The request sends the stored cookie, or an empty string if none is saved.
			cookie 																= prefs.getString("pt.taltero.adlabdealer.cookie", "");
			
			UtilJson 		util_json 												= new UtilJson();
			JSONObject 		json_obj 												= util_json.getJsonObj(Config.getBumpAds(cookie));

			// A null JSON object is the only failure case here. Any non-null response is written
			// into the database and counted as success.
			if(json_obj == null){
				success 														= false;
			} else {
				// Uses its own AdSql instance rather than the fragment's adHelper, opened and
				// closed around the single update.
				asql 											= new AdSql(context);
				asql.open();
				asql.update_ads_pages(json_obj);
				asql.close();
				
				success = true;
			}
			
			return success;

		}

		@Override
		protected void onPostExecute(Boolean result) {

			super.onPostExecute(result);
			
			Activity act 																= getActivity();
		    // getActivity is null once the fragment is detached. In that case nothing is done,
		    // including saving the sync date.
		    if(act != null) {
		    	
		    	updateSyncBumpDate(act);
		    	
		    	button_active_flag 														= true;
			    ((AppCompatActivity)act).supportInvalidateOptionsMenu();

				if(result){
					// Reloads userAds from the database that doInBackground just updated, then
					// tells the list to redraw.
					setStuff();
					mAdapter.notifyDataSetInvalidated();
					Toast.makeText(context, act.getString(R.string.pages_refreshed), Toast.LENGTH_SHORT).show();
				} else {
					
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					
				}
				
				// Runs for both outcomes, so the empty-state views always match the current list.
				updateAdsStatus();
		    }

		}
	}
}
