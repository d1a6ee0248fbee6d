/*
 * Hosts a ViewPager with one ListPaaFieldsFragment page per group from the activity, with a title
 * strip above it and a status line below. The status shows one of three states for the current
 * page: every required field of that group filled with photos present, filled but no photos, or
 * which required field is still empty. It is worked out from parent_activity.calcGroupStates() and
 * recomputed on every page change and on return through onResumeFragment. It is also recomputed on
 * each "pt.taltero.adlabdealer.paa.change" broadcast, heard only between onResume and onPause. The
 * continue button opens the group list when nothing required is missing, otherwise it jumps to the
 * page of an incomplete group. A full-screen help overlay is shown until the user dismisses it
 * once.
 */
package pt.taltero.adlabdealer.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;

import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.activities.PaaActivity;
import pt.taltero.adlabdealer.models.Group;
import pt.taltero.adlabdealer.models.GroupState;
import pt.taltero.lib.interfaces.ResumableFragment;
import pt.taltero.lib.util.UtilFragment;
import pt.taltero.lib.util.views.ViewInitializer;

@SuppressLint("UseSparseArrays")
public class PAAFieldsFragment extends Fragment implements ResumableFragment{
	private static final String TAG = "PAAFieldsFragment - ";
	private ViewPager mPager;
	private ScreenSlidePagerAdapter mPagerAdapter;
	TitlePageIndicator mIndicator;
	PaaActivity parent_activity;
	ImageView iv_feedback;
	TextView tv_feedback;
	TextView tv_continue;
	BroadcastReceiver paaChangeReceiver;
	ArrayList<Group> groups;
	/**
	 * Tracks registration so onResume never registers twice and onPause never unregisters a
	 * receiver that is not registered.
	 */
	Boolean receiverIsRegistered = false;
	/**
	 * Static, so it holds the count from the most recent initializeStuff call across all
	 * instances; getCount returns it.
	 */
	private static int NUM_PAGES;
	/**
	 * group_id picks the starting page; an id not found among the groups falls back to page 0
	 * through getGroupPosition.
	 */
	public static PAAFieldsFragment newInstance(final int group_id, final int cat, final int type,boolean activate_back) {
    	PAAFieldsFragment f = new PAAFieldsFragment();
        Bundle args = new Bundle();
        args.putInt("group_id",group_id);
        args.putInt("cat_id", cat);
        args.putInt("type_id", type);
        args.putBoolean("activate_back", activate_back);
        f.setArguments(args);
        return f;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		// The receiver is only created here; onResume registers it.
		setPaaChangeReceiver();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_paafields, container, false);
		parent_activity = (PaaActivity)getActivity();
		parent_activity.setActiobarTitle(getString(R.string.adsummary));
		Bundle args = getArguments();
		// Back navigation is on unless the caller turned it off.
		boolean activate_back = args.getBoolean("activate_back", true);
		groups = parent_activity.getGroups();
		if (activate_back)
			parent_activity.activateBack();
		else{
			parent_activity.deactivateBack();
		}
        int group_id = args.getInt("group_id", 0);
        int group_position = getGroupPosition(group_id);
        initializeStuff(rootView,group_position);
        help_overlay(parent_activity );
        return rootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			       
		// Clears items from other screens before adding this fragment's own menu.
		menu.clear();
		inflater.inflate(R.menu.action_bar_menu_test, menu);
			
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * Needs groups to be loaded first, since the page count, the titles and the starting page all
	 * come from it.
	 */
	private void initializeStuff(View rootView,int group_position){
		NUM_PAGES =groups.size();
		ViewInitializer vInit = new ViewInitializer(rootView);
		mPager = (ViewPager) vInit.get(R.id.paafieldpager);
		mIndicator = (TitlePageIndicator) vInit.get(R.id.paagrouptitles);
		iv_feedback=(ImageView) rootView.findViewById(R.id.paa_status_img);
		tv_feedback=(TextView) rootView.findViewById(R.id.tv_feedback_publish);
		tv_continue = (TextView) rootView.findViewById(R.id.tv_publish);
		tv_continue.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
					// continue when all groups are filled, otherwise jump to the first incomplete group
					boolean completed = true;
					int group_id = 0;
					// Stops at the first group with required fields missing, in the map's
					// iteration order rather than page order.
					HashMap<Integer,GroupState> states = parent_activity.calcGroupStates();
					for (GroupState g:states.values()){
						// For example, totalReq 5 and totalReq_filled 3 leave 2 missing, so the
						// form counts as not complete.
						int total_required_missing = g.totalReq - g.totalReq_filled;
						if (total_required_missing > 0){
							completed = false;
							// If the group reports no first empty field, group_id stays 0 and
							// getGroupPosition maps it to page 0 unless a group has id 0.
							if (g.first_not_filled_found != null){
								group_id = g.first_not_filled_found.getGroup_id();
							}
							break;
						}
					}
					if (completed){
						ListPaaGroupsFragment paaGroupFragment  = ListPaaGroupsFragment.newInstance();						
						UtilFragment.replaceFragmentAddToBackstack(getActivity(),paaGroupFragment,R.id.content_frame,"ListPaaGroupsFragment");
					}else{	
						mPager.setCurrentItem(getGroupPosition(group_id));
					}
				
			}
		});
		mIndicator.setClipPadding(-60);
		Typeface font = Typeface.createFromAsset(parent_activity.getAssets(), "fonts/RobotoCondensed-Regular.ttf");
		mIndicator.setTypeface(font);
		// Uses the child manager because the pages are fragments nested inside this one.
		mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		mPager.setCurrentItem(group_position);
		// Hands the pager and adapter to the activity so it can reach the current pages.
		parent_activity.setViewPagerAndAdapter(mPager, mPagerAdapter);
		mIndicator.setViewPager(mPager);
		// Page changes are heard through the indicator, which is now bound to the pager.
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				
				setFeedback(position);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// The listener was attached after setCurrentItem, so the starting page's status is set
		// here directly.
		setFeedback(group_position);
	}
	public void onResume(){
		if (!receiverIsRegistered){
			getActivity().registerReceiver(paaChangeReceiver, new IntentFilter("pt.taltero.adlabdealer.paa.change"));
			receiverIsRegistered = true;
		}
		super.onResume();
	}
	public void onPause(){
		if (receiverIsRegistered){
			getActivity().unregisterReceiver(paaChangeReceiver);
			receiverIsRegistered = false;
		}
		super.onPause();
	}
	/**
	 * Called when this screen comes back into view: refreshes the title and the pager, then the
	 * current page's list and the status.
	 */
	@Override
	public void onResumeFragment() {
		if (parent_activity == null)
			parent_activity = (PaaActivity)getActivity();
		parent_activity.setActiobarTitle(getString(R.string.adsummary));
		mPagerAdapter.notifyDataSetChanged();
		// The current page's list is only refreshed if its fragment is held in the adapter's map.
		if (mPagerAdapter.HasFragment(mPager.getCurrentItem())){
			mPagerAdapter.getFragment(mPager.getCurrentItem()).notifyAdapter();
			pt.taltero.lib.util.Log.i("Has field, update :");
			setFeedback(mPager.getCurrentItem());
		}else{
			pt.taltero.lib.util.Log.i("no field: "+mPager.getCurrentItem());
			if (mPagerAdapter !=null && mPager != null)
			pt.taltero.lib.util.Log.i("try to update");
		}
		
	}
	
	/**
	 * Keeps a position-to-fragment map, filled in instantiateItem and cleared in destroyItem, so
	 * getFragment returns only pages that currently exist.
	 */
	public class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
        @SuppressLint("UseSparseArrays")
		HashMap<Integer, ListPaaFieldsFragment> mPageReferenceMap;
		public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
            mPageReferenceMap = new HashMap<Integer, ListPaaFieldsFragment>();
        }

        @Override
        public Fragment getItem(int position) {
        	
        	// Called only when the manager holds no fragment for this position; each page is built
        	// from its group's id.
        	return ListPaaFieldsFragment.newInstance(groups.get(position).getId());
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may return a fragment the manager already held, so recording it here
            // covers both new and reused pages.
            ListPaaFieldsFragment f = (ListPaaFieldsFragment) super.instantiateItem(container, position);
            mPageReferenceMap.put(position, f);
            return f;
        }


        @Override
        public int getCount() {
            return NUM_PAGES;
        }
        
		@Override
		public String getPageTitle(int position) {
			return groups.get(position).getLabel();
		}
		public void destroyItem (ViewGroup container, int position, Object object){
			// Boxing the key makes this call remove(Object) on the map, removing the entry for
			// this position.
			mPageReferenceMap.remove(Integer.valueOf(position));
			super.destroyItem(container, position, object);
		}

		
		

		/**
		 * Returns null for a position that is not instantiated; check with HasFragment first.
		 */
		public ListPaaFieldsFragment getFragment(int key) {
            return mPageReferenceMap.get(key);
        }
        public boolean HasFragment(int key) {
            return mPageReferenceMap.containsKey(key);
        }
        public void updateFragments(){
        	for (ListPaaFieldsFragment l:mPageReferenceMap.values()){
        		if (l !=null)
	        		l.notifyAdapter();
        	}
        }

    }
	/**
	 * Linear search of groups by id; for ids [7, 3, 9], id 3 gives 1, and an unknown id gives 0.
	 */
	private int getGroupPosition(int group_id){
		int i=0;
		for(Group g:groups){
			if (g.getId() == group_id)
				return i;
			i++;
		}
		return 0;
	}
	private void setFeedback(int position){
		
		Group g = groups.get(position);
		HashMap<Integer,GroupState> states = parent_activity.calcGroupStates();
		// States are keyed by group id, not by page position.
		GroupState gs = states.get(g.getId());
		int total_required_missing = gs.totalReq - gs.totalReq_filled;
		// Counts as complete when nothing is missing, including when filled exceeds required.
		boolean completed = (total_required_missing <= 0) ? true : false;
		if (parent_activity == null)
			parent_activity = (PaaActivity)getActivity();
		int n_pics = parent_activity.getPics().size() ;
		
		if (completed && n_pics > 0){
			iv_feedback.setImageDrawable(parent_activity.getResources().getDrawable(R.drawable.paa_check));
			tv_feedback.setTextColor(parent_activity.getResources().getColor(R.color.main_color));
			tv_feedback.setText(parent_activity.getResources().getString(R.string.paa_complete));
			tv_continue.setTextColor(parent_activity.getResources().getColor(R.color.main_color));
			iv_feedback.setVisibility(View.VISIBLE);
			tv_feedback.setVisibility(View.VISIBLE);
		}else{
			// Form complete but no photos: a reminder shows, while the continue text still uses
			// the main color.
			if (completed && n_pics == 0){
				iv_feedback.setImageDrawable(parent_activity.getResources().getDrawable(R.drawable.paa_message));
				tv_feedback.setTextColor(parent_activity.getResources().getColor(R.color.publish_grey));
				tv_feedback.setText(parent_activity.getResources().getString(R.string.paa_remember_photos));
				tv_continue.setTextColor(parent_activity.getResources().getColor(R.color.main_color));
				iv_feedback.setVisibility(View.VISIBLE);
				tv_feedback.setVisibility(View.VISIBLE);
			}else{
				iv_feedback.setImageDrawable(parent_activity.getResources().getDrawable(R.drawable.paa_warning));
				tv_feedback.setTextColor(parent_activity.getResources().getColor(R.color.publish_orange));
				String label = "";
				// The label comes from the first group in the map with an empty required field,
				// which may not be the group shown; with none, the message starts with a bare
				// space.
				for (GroupState gst:states.values()){
					if(gst.first_not_filled_found != null){
						label = gst.first_not_filled_found.getLabel();
						break;
					}
				}
				tv_feedback.setText(label+" "+parent_activity.getResources().getString(R.string.paa_required_empty));
				tv_continue.setTextColor(parent_activity.getResources().getColor(R.color.publish_grey));
				iv_feedback.setVisibility(View.VISIBLE);
				tv_feedback.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The receiver only refreshes the status once the pager exists, so a broadcast before the view
	 * is built does nothing.
	 */
	private void setPaaChangeReceiver(){
		paaChangeReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if (mPager != null)
					setFeedback(mPager.getCurrentItem());
				
			}
		};
	}
	
	/**
	 * Shows the overlay while the stored flag is still empty; either tap below stores "seen", so
	 * it is not shown again.
	 */
	public void help_overlay(final PaaActivity parent ){

		SharedPreferences app_prefs = parent.getSharedPreferences("pt.taltero.adlabdealer", Context.MODE_PRIVATE);
		String has_shown_hint = app_prefs.getString("pt.taltero.adlabdealer.showhint", "");

		boolean show_overlay = (has_shown_hint.equals(""))?true:false;

		if(show_overlay){
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.paa_help_overlay);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(false);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		// Makes the transparent dialog cover the whole screen.
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		dialog.getWindow().setAttributes(lp);

		dialog.show();

		// Listener for button inside dialog
		View masterView = dialog.findViewById(R.id.dismiss_dialog);
		masterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {

                    // commit writes synchronously, so the flag is stored before the dialog closes.
                    parent.getSharedPreferences("pt.taltero.adlabdealer", Context.MODE_PRIVATE).edit()
                            .putString("pt.taltero.adlabdealer.showhint", "seen").commit();
                    dialog.dismiss();
				}

		});

			View lloverlay = dialog.findViewById(R.id.lloverlay);
			lloverlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {

					parent.getSharedPreferences("pt.taltero.adlabdealer", Context.MODE_PRIVATE).edit()
							.putString("pt.taltero.adlabdealer.showhint", "seen").commit();
					dialog.dismiss();
				}

			});
		}//end if show dialog
	}
}
