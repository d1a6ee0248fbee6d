/*
 * Lists the user's ads from SQLite in an expandable list, with a search box that filters it by
 * text and a dialog that switches between all, incomplete and sync ads. The action argument picks
 * the starting subset, which onCreateView loads once. filter_dialog reloads through AdSql, hands
 * the new list to the adapter and updates the empty-state views. The action field tracks the
 * current subset so update_feedback_no_ads can choose the matching empty message. Creating the
 * fragment with is_publish true shows a notice dialog after the view is built.
 */
package pt.taltero.adlabdealer.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pt.taltero.adlabdealer.AdlabApplication;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.activities.MainActivity;
import pt.taltero.adlabdealer.activities.PaaActivity;
import pt.taltero.adlabdealer.adapters.AdsManageAdapter;
import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.models.Ad;
import pt.taltero.adlabdealer.sqlite.AdSql;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.adlabdealer.utils.UtilActionBar;
import pt.taltero.lib.interfaces.ResumableFragment;
import pt.taltero.lib.util.Log;
import pt.taltero.mvtracking.MVTrackingOLD.MVTracking;

public class ListAdsManageFragment extends Fragment implements
		ResumableFragment, SearchView.OnQueryTextListener {
	AdsManageAdapter adapter;
	ExpandableListView expListView;
	ArrayList<Ad> userAds;
	private boolean is_publish = false;
	/**
	 * Static, so every instance shares it; each onCreateView rebuilds it, and filter_dialog relies
	 * on that having happened first.
	 */
	private static CharSequence[] options;
	TextView tv;
	ImageView iv;
	RelativeLayout rl;

	/**
	 * These values also act as indices into options, whose rows are in the order all, incomplete,
	 * sync, so a tapped row index compares directly with them.
	 */
	public static int ALL_ACTION = 0;
	public static int INCOMPLETE_ACTION = 1;
	public static int SYNC_ACTION = 2;

	private int action = ALL_ACTION;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

	/**
	 * No action key is stored, so onCreateView falls back to ALL_ACTION and lists every ad.
	 */
	public static ListAdsManageFragment newInstance() {
		ListAdsManageFragment fragment = new ListAdsManageFragment();
		Bundle args = new Bundle();
		args.putBoolean("is_publish", false);
		args.putBoolean("is_sync", false);
		fragment.setArguments(args);
		return fragment;
	}

	public static ListAdsManageFragment newInstance(boolean is_publish,
			int action) {
		ListAdsManageFragment fragment = new ListAdsManageFragment();
		Bundle args = new Bundle();
		args.putBoolean("is_publish", is_publish);
		args.putInt("action", action);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list_manage_ads,
				container, false);
        options = new String[3];
        options[0] = getString(R.string.all);
        options[1] = getString(R.string.incomplete);
        options[2] = getString(R.string.ssync);

        Util.sendAnalytic((AdlabApplication) getActivity().getApplication(), "MMA");

		MVTracking.getInstance(getActivity().getApplicationContext()).track_click(getActivity().getApplicationContext(),Config.getMVTrackingUrl(),8);

		ActionBar actionBar = UtilActionBar.getActionBar(getActivity());
		actionBar.setTitle(getActivity().getString(R.string.manage_ads));

		Bundle args = getArguments();
		is_publish = args.getBoolean("is_publish", false);
		// Any value other than the two special constants falls through to the else branch below,
		// which loads all ads and resets action to ALL_ACTION, so update_feedback_no_ads never
		// sees an unknown action.
		action = args.getInt("action", ALL_ACTION);

		AdSql adHelper = new AdSql(getActivity());
		adHelper.open();
		if (action == INCOMPLETE_ACTION) {
			userAds = adHelper.getUserAdsIncomplete(0);
			action = INCOMPLETE_ACTION;
		} else if (action == SYNC_ACTION) {
			userAds = adHelper.getUserAdsSync(0);
			action = SYNC_ACTION;
		} else {
			userAds = adHelper.getUserAds(0);
			action = ALL_ACTION;
		}
		adHelper.close();

		// get the listview
		expListView = (ExpandableListView) rootView
				.findViewById(R.id.list_manage_ads);

		Display newDisplay = getActivity().getWindowManager()
				.getDefaultDisplay();
		// The group indicator goes in the rightmost 50 pixels; for example, a width of 1080 gives
		// bounds 1030 to 1080.
		int width = newDisplay.getWidth();

		// setIndicatorBoundsRelative exists only from JELLY_BEAN_MR2 on, so older versions use the
		// absolute call.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			expListView.setIndicatorBounds(width - 50, width);
		} else {
			expListView.setIndicatorBoundsRelative(width - 50, width);
		}

		// preparing list data
		adapter = new AdsManageAdapter(getActivity(), userAds, expListView);

		// setting list adapter
		expListView.setAdapter(adapter);
		// Lets onQueryTextChange drive the list's text filter.
		expListView.setTextFilterEnabled(true);

		// keep only one group expanded at a time
		expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			// Remembers the last expanded group: expanding group 2 after group 0 collapses group
			// 0, while expanding the same group again leaves it alone.
			int previousGroup = -1;

			@Override
			public void onGroupExpand(int groupPosition) {
				if (groupPosition != previousGroup)
					expListView.collapseGroup(previousGroup);
				previousGroup = groupPosition;
			}
		});

		// to show if the user has no local ads yet
		tv = (TextView) rootView.findViewById(R.id.empty_tv);
		iv = (ImageView) rootView.findViewById(R.id.empty_iv);
		rl = (RelativeLayout) rootView.findViewById(R.id.place_free_ad_link);

		// Visibility is only set here when the list is empty; filter_dialog later sets it both
		// ways.
		if (userAds.size() == 0) {
			update_feedback_no_ads();
		}
		// The link to PaaActivity is wired at creation, so it works when a filter empties the list.
		rl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(getActivity(), PaaActivity.class);
				startActivity(intent);
			}
		});

		// The notice is shown after the list is built, so it appears over the populated screen.
		if (is_publish) {
			showAlertDialogPublish();
		}
		return rootView;
	}

	@Override
	public void onResumeFragment() {
		MainActivity activity = (MainActivity) getActivity();

		if (activity != null) {
			activity.setPosition(4);
			Util.setActionBarMain(activity);
			activity.setPosition(3);
		}
	}

	/*
	 * Listener To Search
	 */
	public boolean onQueryTextChange(String newtext) {
		// An empty query removes the filter, so the full list comes back instead of being filtered
		// by an empty string.
		if (TextUtils.isEmpty(newtext)) {
			expListView.clearTextFilter();
		} else {
			expListView.setFilterText(newtext.toString());
		}
		Log.i("text change");
		return true;
	}

	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit handling to the SearchView itself.
		return false;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		// The menu is cleared and rebuilt on every prepare, so the search view gets its searchable
		// info and listener again each time.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.manage_ads, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) MenuItemCompat
				.getActionView(searchItem);

		SearchManager searchManager = (SearchManager) getActivity()
				.getSystemService(Context.SEARCH_SERVICE);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		searchView.setSubmitButtonEnabled(true);

		// This fragment receives each change of the typed text, which onQueryTextChange applies as
		// the list filter.
		searchView.setOnQueryTextListener(this);
		Log.i("draw menu");
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.action_filter) {
			filter_dialog();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

	}

	private void showAlertDialogPublish() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getActivity().getString(R.string.publish_ad_go_sync))
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					// The button only dismisses, and setCancelable(false) makes it the only way to
					// close the dialog.
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		AlertDialog alert = builder.create();
		alert.show();

	}

	private void filter_dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.filter_by_str))
                .setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        AdSql adHelper = new AdSql(
                                getActivity());
                        adHelper.open();

                        // which is the tapped row of options; for example, tapping the second row
                        // gives 1, which equals INCOMPLETE_ACTION.
                        if (which == INCOMPLETE_ACTION) {

                            userAds = adHelper.getUserAdsIncomplete(0);
                            action = INCOMPLETE_ACTION;
                        } else if (which == SYNC_ACTION) {

                            userAds = adHelper.getUserAdsSync(0);
                            action = SYNC_ACTION;
                        } else {
                            userAds = adHelper.getUserAds(0);
                            action = ALL_ACTION;
                        }
                        // Runs after action is set, so the empty message matches the subset just
                        // loaded.
                        update_feedback_no_ads();

                        Log.i("size: " + userAds.size());

                        adHelper.close();
                        // The adapter receives the new list and is told to redraw.
                        adapter.setValues(userAds);
                        adapter.notifyDataSetChanged();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

	/**
	 * Shows or hides the empty text, the image and the link to PaaActivity together based on the
	 * size of userAds; the text shown depends on action.
	 */
	private void update_feedback_no_ads() {
		if (userAds.size() != 0) {
			// yes ads
			tv.setVisibility(View.GONE);
			iv.setVisibility(View.GONE);
			rl.setVisibility(View.GONE);
		} else {
			// no ads
			tv.setVisibility(View.VISIBLE);
			iv.setVisibility(View.VISIBLE);
			rl.setVisibility(View.VISIBLE);

			Log.i("action: " + action);
			if (action == SYNC_ACTION) {
				tv.setText(getActivity().getString(R.string.no_ads_sync_yet));
			} else if (action == INCOMPLETE_ACTION) {
				tv.setText(getActivity().getString(R.string.no_incomplete_ads));
			} else {
				tv.setText(getActivity().getString(R.string.no_ads_yet));
			}
		}
	}

}
