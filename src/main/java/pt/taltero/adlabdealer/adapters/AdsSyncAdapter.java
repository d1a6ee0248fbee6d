/*
 * Lists ads waiting to be synchronised. Each row shows a sync status (conflict, processing, queued
 * or pending) next to the same status strip, title, price and photo used elsewhere. Tapping a
 * pending ad's sync button, or picking a version in the conflict dialog, writes new flags to
 * AdSql. Both actions then reload values from getUserAdsSync(0), call notifyDataSetChanged and
 * start PublishAdsService. getCount and getItem read values, so each reload replaces the rows
 * shown.
 */
package pt.taltero.adlabdealer.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.fragments.ListAdsSyncFragment;
import pt.taltero.adlabdealer.models.Ad;
import pt.taltero.adlabdealer.services.PublishAdsService;
import pt.taltero.adlabdealer.sqlite.AdPicsSql;
import pt.taltero.adlabdealer.sqlite.AdSql;
import pt.taltero.adlabdealer.utils.Util;

public class AdsSyncAdapter extends ArrayAdapter<Ad> {

	private final Context context;
	private ArrayList<Ad> values;
	ListAdsSyncFragment f;
	public AdsSyncAdapter(Context context,
			ArrayList<Ad> objects, ListAdsSyncFragment f) {
		super(context, R.layout.row_ads_sync, objects);
		this.context = context;
		this.values = objects;
		this.f=f;
	}
	
	@Override
	public boolean isEnabled(int position) {
	    // Returning false for every position makes whole rows unselectable. Only the sync and
	    // conflict buttons inside a row react to touches.
	    return false;
	}
	
	/**
	 * Linear scan comparing internal ids. It returns the index of the first match, or -1 when no
	 * ad in values has that id. For example, with ids [7, 9, 9], looking up 9 gives 1.
	 */
	private int getAdPosition(Ad ad){
		int position=-1;
		int p=0;
		for(Ad a: values){
			if(a.getInternal_id()==ad.getInternal_id()){
				position=p;
				break;
			}
			p++;
		}
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = null;
		if (convertView == null) {
			rowView = inflater.inflate(R.layout.row_ads_sync, parent, false);
		} else {
			rowView = convertView;
		}
		// Held in a final local so the click listeners created below act on this row's ad, even
		// after values is replaced.
		final Ad current_ad = values.get(position);
		
		
		LinearLayout rpause = (LinearLayout) rowView.findViewById(R.id.price_pause);
		ImageView imv_pause = (ImageView) rowView
				.findViewById(R.id.img_play_stop);
		TextView syncFeedback = (TextView) rowView
				.findViewById(R.id.syncFeedback);
		TextView price_text = (TextView) rowView.findViewById(R.id.price_text);
		TextView inc = (TextView) rowView.findViewById(R.id.incomplete);
		RelativeLayout sync_button = (RelativeLayout) rowView.findViewById(R.id.sync_ad_button);
		RelativeLayout conflictImage = (RelativeLayout) rowView.findViewById(R.id.conflict_ad_button);
		ProgressBar progressb = (ProgressBar) rowView.findViewById(R.id.progress_b);
		
		// A conflict takes priority over the numeric state. Only the conflict button is shown, and
		// tapping it opens the merge dialog for this ad.
		if(current_ad.hasConflict()){
			conflictImage.setVisibility(View.VISIBLE);
			sync_button.setVisibility(View.GONE);
			progressb.setVisibility(View.GONE);
			syncFeedback.setText(context.getString(R.string.conflict));
			
			View.OnClickListener imgTextConflictListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showMergeOptions(current_ad);
				}
			};
			
			conflictImage.setOnClickListener(imgTextConflictListener);
		}else{
			// State codes as handled here: 3 shows "processing" and 1 shows "queued", both with a
			// spinner and no buttons. State 2 shows "pending" with a sync button.
			if(current_ad.getState()==3){
				conflictImage.setVisibility(View.GONE);
				sync_button.setVisibility(View.GONE);
				progressb.setVisibility(View.VISIBLE);
				syncFeedback.setText(context.getString(R.string.processing));
				
			}else if(current_ad.getState()==1){
				
				conflictImage.setVisibility(View.GONE);
				sync_button.setVisibility(View.GONE);
				progressb.setVisibility(View.VISIBLE);
				syncFeedback.setText(context.getString(R.string.queued));
			}else if(current_ad.getState()==2){
				conflictImage.setVisibility(View.GONE);
				sync_button.setVisibility(View.VISIBLE);
				progressb.setVisibility(View.GONE);
				syncFeedback.setText(context.getString(R.string.pending));
				
				View.OnClickListener imgTextListener = new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Moves the ad to state 1 (queued), then reloads the full sync list from
						// the database before closing it. The refreshed row therefore redraws as
						// queued, with a spinner, once notifyDataSetChanged runs.
						AdSql asql = new AdSql(context);
						asql.open();
						asql.setState(current_ad.getInternal_id(), 1);
						values = asql.getUserAdsSync(0);
						asql.close();
						AdsSyncAdapter.this.notifyDataSetChanged();
						// The publish service is started only after the state change is written
						// and the database is closed.
						context.startService(new Intent(context,PublishAdsService.class));
						
					}
				};
				
				sync_button.setOnClickListener(imgTextListener);
			}
			
		}
		
		// Same strip precedence as the row status: incomplete, then ready to sync, then paused,
		// then active.
		if (current_ad.isIncomplete()) {
			rpause.setBackgroundColor(context.getResources()
					.getColor(R.color.red));
			imv_pause.setVisibility(View.GONE);
			price_text.setVisibility(View.GONE);
			inc.setVisibility(View.VISIBLE);
		}else{
			if (current_ad.isReadyToSync()) {
				rpause.setBackgroundColor(context.getResources()
						.getColor(R.color.orange_sync_ad));
				imv_pause.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_refresh_mini));
				inc.setVisibility(View.GONE);
				imv_pause.setVisibility(View.VISIBLE);
				price_text.setVisibility(View.VISIBLE);
			} else if (current_ad.isPaused()) {
				rpause.setBackgroundColor(context.getResources()
						.getColor(R.color.dark_gray));
				imv_pause.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_pause_mini));
				inc.setVisibility(View.GONE);
				imv_pause.setVisibility(View.VISIBLE);
				price_text.setVisibility(View.VISIBLE);
			} else {
				rpause.setBackgroundColor(context.getResources()
						.getColor(R.color.green_play_ad));
				imv_pause.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_play_mini));
				inc.setVisibility(View.GONE);
				imv_pause.setVisibility(View.VISIBLE);
				price_text.setVisibility(View.VISIBLE);
			}
		}
		final TextView title = (TextView) rowView.findViewById(R.id.adTitle);
		// Requires an Activity context because of this cast.
		title.setText(values.get(position).getFormattedTitle((Activity) context));

		price_text.setText(values.get(position).getFormattedPrice(context));
		ImageView img = ((ImageView) rowView.findViewById(R.id.adMainPhoto));
		Util.load_ad_image_into_view(context, img, values.get(position)
				.getPhoto());
		return rowView;
	}

	@Override
	public Ad getItem(int position) {
		return values.get(position);
	}


	/**
	 * Dialog item indexes follow the options array: 0 keeps the mobile app version (resolve 1), 1
	 * keeps the website version (resolve 2), and 2 (cancel) falls to the default branch and
	 * changes nothing. Both real choices clear the conflict flag and set state 1 before reloading
	 * and publishing.
	 */
	private void showMergeOptions(final Ad ad){
		CharSequence[] options = { context.getString(R.string.mobile_app_v),  context.getString(R.string.website_v), context.getString(R.string.cancel)};
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.what_version_prevail));
		builder.setItems(options, new DialogInterface.OnClickListener() {
		       @Override
		       public void onClick(DialogInterface dialog, int which) {
		    	   switch(which){
		    	   case 0: //mobile app
		    		   AdSql asql = new AdSql(context);
			    	   asql.open();
			    	   asql.setResolve(ad.getInternal_id(), 1);
			    	   asql.setConflict(ad.getInternal_id(), false);
			    	   asql.setState(ad.getInternal_id(), 1);
			    	   values = asql.getUserAdsSync(0);
			    	   asql.close();
			    	   AdsSyncAdapter.this.notifyDataSetChanged();
			    	   context.startService(new Intent(context, PublishAdsService.class));
		    		   break;
		    	   case 1: //website
		    		   AdSql asql2 = new AdSql(context);
			    	   asql2.open();
			    	   asql2.setResolve(ad.getInternal_id(), 2);
			    	   asql2.setConflict(ad.getInternal_id(), false);
			    	   asql2.setState(ad.getInternal_id(), 1);
			    	   values = asql2.getUserAdsSync(0);
			    	   asql2.close();
			    	   // Only the website choice deletes the ad's stored pictures. This happens
			    	   // after the ad list has been reloaded and before the view is refreshed.
			    	   AdPicsSql adPicsSql = new AdPicsSql(context);
			    	   adPicsSql.open();
			    	   adPicsSql.deletePicsFromAd(ad.getInternal_id());
			    	   adPicsSql.close();
			    	   AdsSyncAdapter.this.notifyDataSetChanged();
			    	   context.startService(new Intent(context, PublishAdsService.class));
		    		   break;
		    	   default: break;
		    	   }
		       }
		});
		builder.show();
	}
	
	/**
	 * Replaces the list without notifying. The caller decides when to call notifyDataSetChanged.
	 */
	public void setAds(ArrayList<Ad> ads){
		this.values=ads;
	}
	
	@Override
	public int getCount() {
		return values.size();
	}
}
