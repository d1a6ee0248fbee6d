/*
 * Shows the locally stored leads in a list and lets the user open the ad behind a lead. setStuff
 * reads the list from SQLite through LeadSql, both when the view is built and after a refresh. A
 * refresh runs LeadsRefresh, an AsyncTask that syncs the user's leads in the background with the
 * saved cookie and then reloads the list on the main thread. It starts when the fragment was
 * created with update_leads true and the network is up, or from the refresh menu item. Tapping a
 * lead, or a pending ad id left on the application object, swaps in LeadsAdFragment on the back
 * stack.
 */
package pt.taltero.adlabdealer.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import pt.taltero.adlabdealer.AdlabApplication;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.activities.MainActivity;
import pt.taltero.adlabdealer.adapters.LeadsAdapter;
import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.models.Lead;
import pt.taltero.adlabdealer.sqlite.LeadSql;
import pt.taltero.adlabdealer.sync.SyncUserLeadsRunnable;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.adlabdealer.utils.UtilActionBar;
import pt.taltero.lib.interfaces.ResumableFragment;
import pt.taltero.lib.util.Log;
import pt.taltero.lib.util.UtilFragment;
import pt.taltero.mvtracking.MVTrackingOLD.MVTracking;

public class LeadsFragment extends Fragment implements ResumableFragment {

	/**
	 * Rows last read by setStuff; each reload replaces this list rather than appending to it, and
	 * the empty-state checks read its size.
	 */
	ArrayList<Lead> leads;
	LeadsAdapter mAdapter;
    LeadSql leadHelper;

	ListView lvLeads;

    private static final String TAG = "LeadsFragment - ";

	/**
	 * onCreateView reads the flag to decide whether to start a sync before the list is shown.
	 */
	public static LeadsFragment newInstance(boolean update_leads) {
		LeadsFragment fragment = new LeadsFragment();
		Bundle args = new Bundle();
		args.putBoolean("update_leads", update_leads);
		fragment.setArguments(args);
		return fragment;
	}
	
	public static LeadsFragment newInstance() {
		LeadsFragment fragment = new LeadsFragment();
		Bundle args = new Bundle();
        // An instance made this way never syncs when it opens; only the refresh menu item starts a
        // sync.
        args.putBoolean("update_leads", false);
		fragment.setArguments(args);
		return fragment;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        AdlabApplication app = ((AdlabApplication)getActivity().getApplication());

        // A positive id left on the application opens that ad's leads at once; resetting it to 0
        // makes the jump happen only once instead of on every recreation.
        if (app.leadStartAdId > 0) {
            startLeadsAdFragment(app.leadStartAdId);
            app.leadStartAdId = 0;
        }
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_leads, container, false);


        Util.sendAnalytic((AdlabApplication) getActivity().getApplication(), "Lead List");

		MVTracking.getInstance(getActivity().getApplicationContext()).track_click(getActivity().getApplicationContext(),Config.getMVTrackingUrl(),10);

        boolean update_leads = getArguments().getBoolean("update_leads");

        // check internet
        if (update_leads && Util.isNetworkAvailable(getActivity())) {
            // execute is called on the main thread, so onPostExecute cannot run before this method
            // returns, and the mAdapter, leads and lvLeads set below are already in place when it
            // does.
            LeadsRefresh refresh = new LeadsRefresh(getActivity());
            refresh.execute("");
        }

        initializeStuff(rootView);
        setStuff();

        // The empty views are only made visible here; the refresh path later sets them to visible
        // or gone to match the new count.
        if (leads.size() == 0) {
            ImageView iv = (ImageView) rootView.findViewById(R.id.empty_iv);
            iv.setVisibility(View.VISIBLE);
            TextView tv = (TextView) rootView.findViewById(R.id.empty_tv);
            tv.setVisibility(View.VISIBLE);
        }

        return rootView;
	}

    private void initializeStuff(View rootView) {

        ActionBar actionBar = UtilActionBar.getActionBar(getActivity());
        actionBar.setTitle(getActivity().getString(R.string.all_leads));

        leadHelper = new LeadSql(getActivity());

        lvLeads = (ListView) rootView.findViewById(R.id.lv_leads);

        mAdapter = new LeadsAdapter(getActivity(), R.layout.row_leads);

        lvLeads.setAdapter(mAdapter);

        lvLeads.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                Lead lead = (Lead) parent.getItemAtPosition(position);

                // Opens the ad that the tapped lead belongs to, not the lead itself.
                startLeadsAdFragment(lead.getAd().getId());
            }
        });
    }

    private void startLeadsAdFragment(int ad_id) {
        LeadsAdFragment fragment = LeadsAdFragment
                .newInstance(ad_id);

        // Adding the transaction to the back stack lets Back return to this list.
        UtilFragment.replaceFragmentAddToBackstack(getActivity(),
                fragment, R.id.content_frame,
                "LeadRepliesFragment");
    }

    private void setStuff() {
        // Clearing first makes a reload after a sync replace the rows instead of doubling them.
        mAdapter.clear();
        // The helper stays open only for the read and is closed before the adapter is touched.
        leadHelper.open();

        leads = leadHelper.getAllLeadsAndAd();
        leadHelper.close();

        mAdapter.addLeads(leads);
    }

	@Override
	public void onResumeFragment() {
		// The cast means this fragment must be hosted by MainActivity; 6 is the position reported
		// for this screen.
		MainActivity activity = (MainActivity) getActivity();
		Util.setActionBarMain(activity);
        activity.setPosition(6);
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }
	
	@Override
    public void onPrepareOptionsMenu(Menu menu) {
	 super.onPrepareOptionsMenu(menu);
        Log.i("create menu");
        // Removes whatever items the activity or other fragments added, so only the refresh action
        // is left.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.actionbar_refresh, menu);

	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

	    switch (item.getItemId()) {
	    case R.id.action_refresh:
	    	
	    	// check internet
	    	if (Util.isNetworkAvailable(getActivity())) {
			LeadsRefresh refresh = new LeadsRefresh(getActivity());
			refresh.execute("");
	    	}
	    	else {
	    		Toast.makeText(getActivity(), getActivity().getString(R.string.no_net_activate), Toast.LENGTH_SHORT)
	    		.show();
	    	}
		    return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	// REFRESH THE LEADS
	// 1 - sync the user's leads
	// 2 - set the list again
	private class LeadsRefresh extends AsyncTask<String, Void, Boolean> {
	    String msg = "Error.";
	    Context context;
	    public LeadsRefresh(Context context) {
	        this.context =context;
	    }

	    @Override
	    protected Boolean doInBackground(String... params) {

            // The cookie comes from private preferences; when none is saved, the empty default is
            // passed to the sync as is.
            SharedPreferences pref = context.getSharedPreferences("pt.taltero.adlabdealer", Context.MODE_PRIVATE);
            String cookie = pref.getString("pt.taltero.adlabdealer.cookie", "");

            SyncUserLeadsRunnable runnable = new SyncUserLeadsRunnable(getActivity(), cookie);
            // run() is called directly, so the sync executes on this background thread and has
            // finished by the time doInBackground returns.
            runnable.run();

            return true;
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {
	        super.onPostExecute(result);
	        // The fragment can be detached while the sync runs; this check keeps the reload and
	        // toast below from running with a null activity.
	        Activity activity = getActivity();
	        if(activity != null) {
	            if (result) {
	                // Reloads from SQLite so the list picks up what the sync wrote, and shows the
	                // empty state only if it is still empty.
	                setStuff();
	                mAdapter.notifyDataSetInvalidated();
	                int empty = leads.size() == 0 ? View.VISIBLE : View.GONE;
	                ((View) lvLeads.getParent()).findViewById(R.id.empty_iv).setVisibility(empty);
	                ((View) lvLeads.getParent()).findViewById(R.id.empty_tv).setVisibility(empty);
	                Toast.makeText(context, getActivity().getString(R.string.sync_done), Toast.LENGTH_SHORT)
	                        .show();
		}
	    else 
                Toast.makeText(context, msg, Toast.LENGTH_SHORT)
                        .show();
	        }

	    }
	    }
	

}
