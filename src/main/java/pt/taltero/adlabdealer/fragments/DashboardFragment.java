/*
 * Builds the dashboard screen: it counts local ads, titles the action bar with the business name
 * or stored username, and shows a swipeable pager of summary fragments with a dot indicator. The
 * ad count is read once in initializeStuff and sets has_ads and NUM_PAGES. Those two values choose
 * the pages: three when ads exist, two (status and a no-ads page) when none do. onResumeFragment
 * swaps in a new pager adapter so the page fragments are rebuilt, but it keeps the has_ads value
 * from view creation. Tapping the ad count opens the ad management list on the back stack; tapping
 * new ad starts PaaActivity.
 */
package pt.taltero.adlabdealer.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.viewpagerindicator.CirclePageIndicator;

import pt.taltero.adlabdealer.AdlabApplication;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.activities.MainActivity;
import pt.taltero.adlabdealer.activities.PaaActivity;
import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.models.User;
import pt.taltero.adlabdealer.sqlite.AdSql;
import pt.taltero.adlabdealer.sqlite.UserSql;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.adlabdealer.utils.UtilActionBar;
import pt.taltero.adlabdealer.utils.UtilIntercom;
import pt.taltero.lib.interfaces.ResumableFragment;
import pt.taltero.lib.util.UtilFragment;
import pt.taltero.lib.util.UtilViews;
import pt.taltero.lib.util.views.ViewInitializer;
import pt.taltero.lib.views.FontTextView;
import pt.taltero.mvtracking.MVTrackingOLD.MVTracking;

public class DashboardFragment extends Fragment implements ResumableFragment {
	
	private final static String 	TAG 														= "DashboardFragment";
	
	//pager (swipe left, right)
	private ViewPager 				mPager;
	//adapter (to setup pager)
	private PagerAdapter 			mPagerAdapter;
	//navigation circles
	CirclePageIndicator 			mIndicator;
	//how many pages
	private int 					NUM_PAGES 													= 3;
	
	//whether the user has ads
	private boolean 				has_ads 													= true;

	public DashboardFragment() {
		
	}

	public static DashboardFragment newInstance() {

		return new DashboardFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		setHasOptionsMenu(true);				//this is so the fragment can create its own action bar menu

		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		//mvtracking
		MVTracking.getInstance(getActivity().getApplicationContext()).track_click(getActivity().getApplicationContext(), Config.getMVTrackingUrl(), 4);
		
		//analytics
		Util.sendAnalytic(((AdlabApplication)getActivity().getApplication()), "Dashboard");

		Log.i(TAG, "paa url: " + Config.getPPAGroupsAndFormsUrl());
		
		// Applies to the host activity's whole window and stays in effect after this fragment is
		// gone.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		View 			rootView 															= inflater.inflate(R.layout.fragment_dashboard, container, false);
		//active drawer menu
		((MainActivity)getActivity()).activateDrawer();
		
		initializeStuff(rootView);

		return rootView;

	}
	
	/***************************************
	 * Private methods
	 ***************************************/

	private void initializeStuff(View rootView) {
		
		MainActivity 	ma 																	= (MainActivity) getActivity();
		Util.setActionBarDash(ma);
		
		
		AdSql 			asql 																= new AdSql(getActivity());
		asql.open();
		// Counted once here; this number drives has_ads, NUM_PAGES and the count label below.
		int 			number_of_ads 														= asql.getNumberAds();
		asql.close();
		
		has_ads 																			= (number_of_ads > 0);
		
		// For example, with zero ads getCount returns 2 and the pager shows StatusFragment then
		// NoAdsFragment.
		NUM_PAGES 																			= has_ads ? 3 : 2;
		
		ViewInitializer vInit  																= new ViewInitializer(rootView);
		ActionBar 		actionBar;
		
		actionBar 																			= UtilActionBar.getActionBar(getActivity());
		actionBar.show();

		// Fallback title, empty when no username is stored.
		String buz_name = getActivity().getSharedPreferences("pt.taltero.adlabdealer", Context.MODE_PRIVATE)
										.getString("pt.taltero.adlabdealer.username", "");

        if(isAdded()){

            //Using local database because the name is another field than username
            UserSql userSql = new UserSql(getActivity()
                    .getApplicationContext());
            userSql.open();
            User user = userSql.getCurrentUser(getActivity()
                    .getApplicationContext());
            userSql.close();
            // If no current user is found, the title stays the stored username and Intercom is not
            // updated.
            if (user != null) {
                //Use the business name as title
                buz_name = user.getBusiness_name();

                //Update user on intercom
                UtilIntercom.updateUser(getActivity(), user);
            }
        }

		actionBar.setTitle(buz_name);
		
		//initialize pager elements
		mPager 																				= (ViewPager) vInit.get(R.id.pager);
		mIndicator 																			= (CirclePageIndicator) vInit.get(R.id.indicator);
		// Built on this fragment's child manager, so the pages live and go with this fragment.
		mPagerAdapter 																		= new ScreenSlidePagerAdapter(getChildFragmentManager());
		//pager settings
		int 			margin																= getPageMargin();
		mPager.setPageMargin(margin);
		// With at most three pages, a limit of two on each side keeps every page fragment alive
		// while swiping.
		mPager.setOffscreenPageLimit(2);
		mPager.setAdapter(mPagerAdapter);
		
		int 		radius 																	= UtilViews.getPxFromDp(getActivity().getApplicationContext(),
                                                                                                            R.dimen.tamanhoNavigationDots);
		mIndicator.setRadius(radius);
		// ARGB colour for unselected dots: white with alpha 0x33, about 20% opacity.
		mIndicator.setPageColor(0x33FFFFFF);
		mIndicator.setStrokeWidth(0);
		
		FontTextView 		tv_ads_count 													= (FontTextView) rootView.findViewById(R.id.tv_ads_count);
		// The singular label is used only for exactly one ad; zero takes the plural.
		if(number_of_ads == 1)
			tv_ads_count.setText(String.valueOf(number_of_ads) + " "  + getActivity().getString(R.string.dashboard_ad_uppercase));
		else
			tv_ads_count.setText(String.valueOf(number_of_ads) + " "  + getActivity().getString(R.string.dashboard_ads_uppercase));
		
		tv_ads_count.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				ListAdsManageFragment 	listFragment 										= ListAdsManageFragment.newInstance();
				
				// Replaces the content frame and adds the change to the back stack, so Back
				// returns to the dashboard.
				UtilFragment.replaceFragmentAddToBackstack(getActivity(),
						listFragment, R.id.content_frame, "ListManageSyncFragment");
				
			}
		});

		FontTextView		new_ad 																= (FontTextView) rootView.findViewById(R.id.tv_new_ad);
		
		new_ad.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				Intent i 																	= new Intent(getActivity(), PaaActivity.class);
				startActivity(i);
				
			}
		});
		
		// Bind the indicator to the pager
		mIndicator.setViewPager(mPager);
		
	}
	
	/**
	 * Returns the negated pixel size of dashboardMarginBetweenCards, which is what makes the pages
	 * overlap.
	 */
	private int getPageMargin(){
		
		int margin 				= UtilViews.getPxFromDp(getActivity().getApplicationContext(), R.dimen.dashboardMarginBetweenCards);
		return -margin;
		
	}

        
	/***************************************
	 * Public methods
	 ***************************************/

	@Override
	public void onResumeFragment() {
		
		//here we reset the pager fragments so the data displayed is updated
		if(mPager != null){
			
			// A new adapter makes the pager request fresh fragments from getItem instead of
			// reusing the retained ones.
			mPagerAdapter 																	= new ScreenSlidePagerAdapter(getChildFragmentManager());
			
			mPager.setAdapter(mPagerAdapter);
			
		}
		
		// Casts the host to MainActivity, so it must be hosted there; the listed positions are
		// unset before position 1 is set.
		MainActivity ma 																	= (MainActivity) getActivity();
		
		ma.unsetPosition(0);
		ma.unsetPosition(2);
		ma.unsetPosition(3);
		ma.unsetPosition(4);
		ma.unsetPosition(6);
		ma.unsetPosition(7);
		ma.unsetPosition(8);
		ma.unsetPosition(10);
		ma.setPosition(1);
		
		Util.setActionBarDash(ma);
		
	}
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// Adds nothing here; the menu is built in onPrepareOptionsMenu.
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		
		super.onPrepareOptionsMenu(menu);
		// Clearing first leaves only the call item from dashboard_call in the action bar.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.dashboard_call, menu);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean 		handled 																= true;
		
		// The call item is consumed here; any other item goes to the superclass.
		if(item.getItemId() == R.id.action_call) {
			
			Util.callSupport(getActivity());

		} else{

			handled 																			= super.onOptionsItemSelected(item);
			
		}
		
		return handled;
		
	}
	
	/*------
	 * ADAPTERS
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			
			Fragment 			fragment 														= null;
			
			if(has_ads)
			{
				
				switch(position) {
				
					case 0:
						fragment 															= StatusFragment.newInstance();
						break;
					case 1:
						fragment 															= TrendsFragmentContainer.newInstance();
						break;
					case 2:
						fragment 															= StatsFragmentContainer.newInstance();
						break;
					default:
						fragment															= StatusFragment.newInstance();
						break;
						
				}
				
			} else {

				switch(position) {
				
					case 0:
						fragment 															= StatusFragment.newInstance();
						break;
					case 1:
						fragment 															= NoAdsFragment.newInstance();
						break;
					default:
						fragment															= StatusFragment.newInstance();
						break;
						
				}
				
			}
			
			return fragment;

		}

		@Override
		public int getCount() {

			return NUM_PAGES;

		}
	}

}
