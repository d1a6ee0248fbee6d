/*
 * Shows one ad's header and the leads received for it, with a badge holding the total unread
 * count; tapping a lead opens its conversation in LeadRepliesFragment, added to the back stack.
 * onCreate reads the ad id and, if the application holds a pending lead id, opens that
 * conversation at once and resets the pending id. onCreateView loads the leads and then the ad
 * from SQLite, opening and closing each helper around its own query, then wires the list and fills
 * the header.
 */
package pt.taltero.adlabdealer.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import pt.taltero.adlabdealer.AdlabApplication;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.activities.MainActivity;
import pt.taltero.adlabdealer.adapters.LeadsAdAdapter;
import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.models.Ad;
import pt.taltero.adlabdealer.models.Lead;
import pt.taltero.adlabdealer.sqlite.AdSql;
import pt.taltero.adlabdealer.sqlite.LeadSql;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.adlabdealer.utils.UtilActionBar;
import pt.taltero.adlabdealer.utils.UtilIntercom;
import pt.taltero.lib.interfaces.ResumableFragment;
import pt.taltero.lib.util.Log;
import pt.taltero.lib.util.UtilFragment;
import pt.taltero.lib.util.views.ViewInitializer;
import pt.taltero.mvtracking.MVTrackingOLD.MVTracking;

public class LeadsAdFragment extends Fragment implements ResumableFragment{

	private static final String TAG = "LeadAdsFragment - ";
	
	ImageView ivAdPhoto;
	TextView tvAdTitle,tvAdPrice;
	TextView tvUnreadReplies;
	
	ListView lvLeeds;
	
	Ad ad;
	AdSql adHelper;
	
	ArrayList<Lead> leads;
	LeadSql leadHelper;
	
	LeadsAdAdapter mAdapter;
	
	/**
	 * Database id of the ad, read from the arguments; it is 0 when the argument is missing.
	 */
	int adId;
	
	public static LeadsAdFragment newInstance(int adId) {
		LeadsAdFragment f = new LeadsAdFragment();
		Bundle args = new Bundle();
		args.putInt("adId", adId);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Util.sendAnalytic((AdlabApplication) getActivity().getApplication(),
				"Ad Leads");
		
		MVTracking.getInstance(getActivity().getApplicationContext()).track_click(getActivity().getApplicationContext(), Config.getMVTrackingUrl(),11);
		adId = getArguments().getInt("adId", 0);
		
		AdlabApplication app = (AdlabApplication) getActivity().getApplication();
		// A positive leadStartLeadId marks a lead to open on arrival; setting it back to 0 makes
		// that happen only once, on the first onCreate that sees it.
		if(app.leadStartLeadId > 0){
			startLeadRepliesFragment(app.leadStartLeadId);
			app.leadStartLeadId = 0;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView;
		rootView   = inflater.inflate(R.layout.fragment_leads_ad, container, false);
		intializeStuff(rootView);
		setStuff();
		return rootView;
	}

	private void intializeStuff(View rootView) {
		ActionBar a = UtilActionBar.getActionBar(getActivity());		
		a.setTitle(getActivity().getString(R.string.ad_leads));
		
		initializeAllViews(rootView);
		
		leadHelper = new LeadSql(getActivity());
		
		leadHelper.open();
		// This list backs the adapter and the click handler, and getLeedsUnread sums over it for
		// the header badge.
		leads = leadHelper.getAllLeadsWithUnreadsAndLastDate(adId);
		leadHelper.close();
		
		Log.i("leads: " + leads.size());
		
		adHelper = new AdSql(getActivity());
		
		adHelper.open();
		ad = adHelper.getAd(adId);
		adHelper.close();
		
		
		// The adapter gets this same list, so a row position maps straight to an index in leads.
		mAdapter = new LeadsAdAdapter(getActivity(), leads);
		
		
		UtilIntercom.logGenericAdEvent(ad,"Question link");

		lvLeeds.setAdapter(mAdapter);
		
		lvLeeds.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// For example, tapping the third row opens the conversation for
				// leads.get(2).getId().
				startLeadRepliesFragment(leads.get(position).getId());
			}
			
		});
	}
	
	private void startLeadRepliesFragment(int leadId){
		LeadRepliesFragment f = LeadRepliesFragment.newInstance(leadId);
		UtilFragment.replaceFragmentAddToBackstack(getActivity(), f, R.id.content_frame, "LeadRepliesFragment");
	}

	private void initializeAllViews(View rootView) {
		ViewInitializer vInit = new ViewInitializer(rootView);
		ivAdPhoto = (ImageView) vInit.get(R.id.iv_ad_photo);
		tvAdTitle = (TextView) vInit.get(R.id.tv_ad_title);
		tvAdPrice = (TextView) vInit.get(R.id.tv_ad_price);
		tvUnreadReplies = (TextView) vInit.get(R.id.msg_counter);
		lvLeeds = (ListView) vInit.get(R.id.list_ad_contacts);
	}
	
	private void setStuff() {
		
		tvAdTitle.setText(ad.getFormattedTitle(getActivity()));
		tvAdPrice.setText(ad.getFormattedPrice(getActivity()));
		
		// For leads with 2, 0 and 3 unread the badge shows 5; a total of 0 hides it.
		int unread = getLeedsUnread(adId);
		if(unread > 0){
			tvUnreadReplies.setVisibility(View.VISIBLE);
			tvUnreadReplies.setText("" + unread);
		}else
			tvUnreadReplies.setVisibility(View.GONE);
		
		loadImage(ad.getPhoto(), ivAdPhoto);
	}
	
	/**
	 * Sums getUnread over the leads loaded in intializeStuff; an empty list gives 0.
	 */
	private int getLeedsUnread(int ad_id){
		int unread = 0;
		
		for (Lead lead : leads) {
			unread += lead.getUnread();
		}
		return unread;
	}
	
	@Override
	public void onResumeFragment() {
		MainActivity a = (MainActivity) getActivity();
		a.setPosition(4);
		Util.setActionBarMain(a);
		a.setPosition(6);
	}
	
	@SuppressWarnings("deprecation")
	private void loadImage(String url, ImageView iv) {
		Util.load_ad_image_into_view(getActivity(), iv, url);
	}

}
