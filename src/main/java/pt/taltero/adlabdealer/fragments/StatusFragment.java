/*
 * Shows a dashboard of four counts read through DashboardSql: leads to reply, ads to bump, ads to
 * sync and incomplete ads. Tapping a count's circle swaps in the matching list fragment on the
 * back stack. The bump count is first refreshed from the server by BumpAdRefresh when no refresh
 * date is stored or the stored one is more than 30 hours old, and the task then writes the date
 * and the count. A broadcast receiver, registered in onResume and unregistered in onPause,
 * re-reads only the sync count when an ad-update broadcast arrives.
 */
package pt.taltero.adlabdealer.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;

import org.json.JSONObject;

import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.sqlite.AdSql;
import pt.taltero.adlabdealer.sqlite.DashboardSql;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.adlabdealer.utils.UtilJson;
import pt.taltero.lib.util.Log;
import pt.taltero.lib.util.UtilFragment;

public class StatusFragment extends Fragment implements View.OnClickListener {

	Activity activity;
	
	TextView tv_leads, tv_bump, tv_sync, tv_active, tv_last_sync;
	ProgressBar progress_update_ads_pages;
	BroadcastReceiver adsChangeReceiver;
	
	/**
	 * Guards both directions, because unregistering a receiver that is not registered throws
	 * IllegalArgumentException, and registering it twice would deliver each broadcast twice.
	 */
	Boolean receiverIsRegistered = false;
	
	public static StatusFragment newInstance() {
		return new StatusFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built once per fragment, so the same instance is registered in onResume and unregistered
		// in onPause.
		setAdsChangeReceiver();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_status, container, false);

		// BumpAdRefresh.onPostExecute reads this field and skips all its work while it is null.
		activity = getActivity();
		
		rootView.findViewById(R.id.layout_circle_leads).setOnClickListener(this);
		rootView.findViewById(R.id.layout_circle_bump).setOnClickListener(this);
		rootView.findViewById(R.id.layout_circle_sync).setOnClickListener(this);
		rootView.findViewById(R.id.layout_circle_active).setOnClickListener(this);
	
		tv_leads = (TextView) rootView.findViewById(R.id.tv_leads);
		tv_bump = (TextView) rootView.findViewById(R.id.tv_bump);
		tv_sync = (TextView) rootView.findViewById(R.id.tv_sync);
		tv_active = (TextView) rootView.findViewById(R.id.tv_active);
		tv_last_sync = (TextView) rootView.findViewById(R.id.tv_last_sync);
		
		String last_update = Util.get_last_sync_string_date(getActivity());
		tv_last_sync.setText(last_update);

		DashboardSql dsql = new DashboardSql(getActivity());
		dsql.open();
		int leads = dsql.get_leadsToReply();
		int sync = dsql.get_adsToSync();
		int incomplete = dsql.getIncompleteAds();
		
		int bump = 0;
		// During a refresh the bump circle shows a spinner instead of the number, and bump stays 0
		// here; the task's onPostExecute later writes the real count and makes the text visible
		// again.
		if(needToSyncBump()) {
			progress_update_ads_pages = (ProgressBar) rootView.findViewById(R.id.progress_update_page);
			progress_update_ads_pages.setVisibility(View.VISIBLE);
			tv_bump.setVisibility(View.INVISIBLE);
			BumpAdRefresh br = new BumpAdRefresh(getActivity());
			br.execute("");
		}
		else {
			bump = dsql.get_adsToBump();	
		}	
		// Every read above happens before this close; the background task opens its own
		// DashboardSql and AdSql.
		dsql.close();
		
		tv_leads.setText(""+leads);
		tv_bump.setText(""+bump);		
		tv_sync.setText(""+sync);
		tv_active.setText(""+incomplete);
		
		return rootView;
	}


	@Override
	public void onClick(View v) {
		Log.i("click");
		int id = v.getId();
		
		if (id == R.id.layout_circle_leads) {
			Log.i("click leads");
			
			LeadsFragment fl = LeadsFragment.newInstance();
			UtilFragment.replaceFragmentAddToBackstack(getActivity(), fl, R.id.content_frame, "LeadsFragment");
			
		} 
		else if (id == R.id.layout_circle_bump) {
			Log.i("click bump");
			
			BumpAdsFragment f = BumpAdsFragment.newInstance();
			UtilFragment.replaceFragmentAddToBackstack(getActivity(), f, R.id.content_frame, "FragmentBumpAds");
		} 
		else if (id == R.id.layout_circle_sync) {
			ListAdsSyncFragment sf = ListAdsSyncFragment.newInstance();
			UtilFragment.replaceFragmentAddToBackstack(getActivity(), sf, R.id.content_frame, "ListAdsSyncFragment");
		} 
		else if (id == R.id.layout_circle_active) {
			// The fourth circle shows the incomplete-ads count, so it opens the manage list
			// filtered with INCOMPLETE_ACTION rather than a list of active ads.
			ListAdsManageFragment f = ListAdsManageFragment.newInstance(false, ListAdsManageFragment.INCOMPLETE_ACTION);
			UtilFragment.replaceFragmentAddToBackstack(getActivity(), f, R.id.content_frame, "ListManageSyncFragment");
		} 
	}
	
	private void setAdsChangeReceiver() {
		adsChangeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// tv_sync is null until onCreateView has run, and getActivity returns null once
				// the fragment is detached; either case skips the refresh.
				if(tv_sync != null) {
					Activity activity = getActivity();
					if(activity != null) {
						DashboardSql dsql = new DashboardSql(activity);
						dsql.open();
				
						int sync = dsql.get_adsToSync();
				
						dsql.close();
				
						tv_sync.setText(""+sync);
					}
				}
			}
        };
	}

	public void onResume() {
		  if (!receiverIsRegistered) {
			  // The action string must match the one used by the sender of the ad-update
			  // broadcast, or onReceive never fires.
			  getActivity().registerReceiver(adsChangeReceiver, new IntentFilter("pt.taltero.adlabdealer.AD_UPDATE_ACTION"));
	          receiverIsRegistered = true;
	      }
	      super.onResume();
	}

	public void onPause() {
	  if (receiverIsRegistered) {
	      getActivity().unregisterReceiver(adsChangeReceiver);
	      receiverIsRegistered = false;
	  }
	  super.onPause();
	}

	/**
	 * Integer division truncates to whole hours, so a refresh 30h59m old gives hours = 30 and
	 * returns false, while one 31h old returns true. An empty stored string means no refresh was
	 * ever recorded.
	 */
	private boolean needToSyncBump() {
		SharedPreferences settings = getActivity().getSharedPreferences("pt.taltero.adlabdealer", Context.MODE_PRIVATE);
		String last_paa_date = settings.getString("pt.taltero.adlabdealer.paalastsyncbumpdate", "");
		if(last_paa_date.equals(""))
			return true;
		Date now = new Date();
		Date l_paa_date = Util.stringToDate(last_paa_date);
		long diff = now.getTime() - l_paa_date.getTime();
		int hours = (int) (diff / (1000 * 60 * 60));	
		
		if (hours > 30)
			return true;
		else 
			return false;
		
	}
	
	private void updateSyncBumpDate(Activity activity) {
		SharedPreferences settings = activity.getSharedPreferences("pt.taltero.adlabdealer", Context.MODE_PRIVATE);
		// commit writes synchronously, so the next needToSyncBump call sees the new date.
		settings.edit().putString("pt.taltero.adlabdealer.paalastsyncbumpdate", Util.dateToString(new Date())).commit();
	}
	
	/**
	 * The fetch and the AdSql write run on a worker thread; onPostExecute runs on the UI thread
	 * and reaches into the enclosing fragment's views and fields.
	 */
	private class BumpAdRefresh extends AsyncTask<String, Void, Boolean> {
		
		String msg="Error.";
	    Context context;


	    public BumpAdRefresh(Context context) {
	    	this.context = context;
	    }

		@Override
		protected Boolean doInBackground(String... s) {
			SharedPreferences settings = context.getSharedPreferences("pt.taltero.adlabdealer", Context.MODE_PRIVATE);
			String cookie = settings.getString("pt.taltero.adlabdealer.cookie", "");
			
			UtilJson util_json = new UtilJson();
			JSONObject json_obj = util_json.getJsonObj(Config.getBumpAds(cookie));		
			
			// Returning early leaves the stored ad pages untouched. onPostExecute does not read
			// the result, so the refresh date is stored either way and the next fetch waits
			// another 30 hours.
			if (json_obj == null)
				return false;
			
			AdSql asql = new AdSql(context);
			asql.open();
			asql.update_ads_pages(json_obj);
			asql.close();		
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
		    super.onPostExecute(result);	    	
		    
		    if(activity != null) {
			    updateSyncBumpDate(activity);
				// The progress bar is only looked up when a refresh was started, hence the null
				// check.
				if(progress_update_ads_pages != null) 
					progress_update_ads_pages.setVisibility(View.INVISIBLE);
				
				DashboardSql dsql = new DashboardSql(activity);
				dsql.open();
				int bump = dsql.get_adsToBump();		
				dsql.close();
				
				if(tv_bump != null) {
					tv_bump.setText(""+bump);		
					tv_bump.setVisibility(View.VISIBLE);
				}
		    }
		}
	}
	
}
