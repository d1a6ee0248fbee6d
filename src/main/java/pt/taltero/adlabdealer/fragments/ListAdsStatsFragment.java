/*
 * Ranks the user's ads by one of five statistics and lists them. options holds the labels and
 * db_vals the matching keys, paired by index. onCreateView loads the list with the first key.
 * order_actions_dialog reloads it with the chosen key, passes the new list to the adapter and
 * retitles the action bar as the top string plus the label. When the first load returns nothing,
 * an empty state with a link to PaaActivity is shown.
 */
package pt.taltero.adlabdealer.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pt.taltero.adlabdealer.AdlabApplication;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.activities.MainActivity;
import pt.taltero.adlabdealer.activities.PaaActivity;
import pt.taltero.adlabdealer.adapters.AdsStatsAdapter;
import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.models.Ad;
import pt.taltero.adlabdealer.sqlite.AdSql;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.adlabdealer.utils.UtilActionBar;
import pt.taltero.lib.interfaces.ResumableFragment;
import pt.taltero.mvtracking.MVTrackingOLD.MVTracking;

public class ListAdsStatsFragment extends Fragment implements
		ResumableFragment {

	AdsStatsAdapter adapter;
	ArrayList<Ad> userAds;
	/**
	 * Static and rebuilt in each onCreateView; order_actions_dialog reads it, so the view must be
	 * created before the sort item can be used.
	 */
	private static CharSequence[] options;
	/**
	 * Kept in the same order as options, because one dialog index selects both the label and this
	 * value; both arrays have five entries.
	 */
	private static String[] db_vals = { "nviews",
			"print_click", "views_map", "print_phone", "nleads" };

	ActionBar actionBar;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);

    }
	
	public static ListAdsStatsFragment newInstance() {
		return new ListAdsStatsFragment();
	}
	
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                             Bundle savedInstanceState) {
	        View rootView = inflater.inflate(R.layout.fragment_ads_stats, container, false);
	        
	          options = new String[5];
	            options[0] = getString(R.string.vviews);
	            options[1] = getString(R.string.aadprints);
	            options[2] = getString(R.string.mmapviews);
	            options[3] = getString(R.string.pphoneclicks);
	            options[4] = getString(R.string.lleads);

	        Util.sendAnalytic((AdlabApplication) getActivity().getApplication(), "Stats");

			MVTracking.getInstance(getActivity().getApplicationContext()).track_click(getActivity().getApplicationContext(),Config.getMVTrackingUrl(),13);
	        
	        AdSql adHelper = new AdSql(getActivity());
			adHelper.open();
			// The first load always uses db_vals[0], which matches the title built from options[0]
			// below.
			userAds = adHelper.getUserAdsOnServer(0,db_vals[0]);
			adHelper.close();
			
			actionBar = UtilActionBar.getActionBar(getActivity());
			actionBar.setTitle(getActivity().getString(R.string.top) + " " + options[0]);
	        
			ListView listview = (ListView) rootView.findViewById(R.id.listpaa);
			// The adapter starts with this list; each later reorder replaces it through setValues.
			adapter = new AdsStatsAdapter(container.getContext(), userAds);
			
			listview.setAdapter(adapter);
			
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {

				}
			});
			
			// The empty state is set up only on the first load, not after a reorder.
			if (userAds.size() == 0) {
	        	
	        	ImageView iv = (ImageView )rootView.findViewById(R.id.empty_iv);
	        	iv.setVisibility(View.VISIBLE);
	        	TextView tv = (TextView )rootView.findViewById(R.id.empty_tv);
	        	tv.setVisibility(View.VISIBLE);
	        	RelativeLayout rl = (RelativeLayout )rootView.findViewById(R.id.place_free_ad_link);
	        	rl.setVisibility(View.VISIBLE);
	        	rl.setOnClickListener(new View.OnClickListener() {	
					
					@Override
					public void onClick(View v) {
						
						Intent intent = new Intent(ListAdsStatsFragment.this.getActivity(),PaaActivity.class);
						startActivity(intent);
					}
				});
	        }
			return rootView;
	 }

	@Override
    public void onResumeFragment() {
		MainActivity activity = (MainActivity )getActivity();
        Util.setActionBarMain(activity);
        // The cast means this fragment must be hosted by MainActivity; 7 is the position reported
        // for this screen.
        activity.setPosition(7);
    }
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

		// Clearing before inflating leaves only the sort action in the menu.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.menu_sort, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        if (item.getItemId() == R.id.action_sort) {
            order_actions_dialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }   
    
    
    private void order_actions_dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.order_by_))
                .setItems(options, new DialogInterface.OnClickListener() {
                    // which indexes both arrays; for example, 4 selects the last key for the query
                    // and the last label for the title.
                    public void onClick(DialogInterface dialog, int which) {
                        AdSql adHelper = new AdSql(getActivity());
                        adHelper.open();
                        
                        userAds = adHelper.getUserAdsOnServer(
                                 0,db_vals[which]);
                        adHelper.close();
                        adapter.setValues(userAds);
                        adapter.notifyDataSetChanged();
                        
                        actionBar.setTitle(getActivity().getString(R.string.top) + " " + String.valueOf(options[which]));
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
