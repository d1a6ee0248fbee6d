package pt.taltero.adlabdealer.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.models.Lead;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.lib.util.views.ViewInitializer;

/**
 * Adapter for the list of leads.
 *
 */
public class LeadsAdapter extends ArrayAdapter<Lead> {

	LayoutInflater mInflater;
	
	//The layout of the item
	int rowLayout;
	
	/**
	 * Class for holding the items in the row.
	 */
	private static class ViewHolder {
		private RelativeLayout layoutOutter;
		private ImageView ivAdPhoto;
		private TextView tvAdTitle;
		private TextView tvAdPrice;
		private TextView tvUnreadReplies;
	}
	
	// Our holder
	ViewHolder holder;

	//The activity to which this adapter is associated with
	Activity activity;
	
	public LeadsAdapter(Activity activity, int rowLayout) {
		// The adapter gets the application context; the activity is kept separately for resources
		// and formatted ad texts.
		super(activity.getApplicationContext(), rowLayout);
		
		this.activity = activity;		
		this.rowLayout = rowLayout;	
		
		// inflater for inflating custom layout
		mInflater = (LayoutInflater) 
		getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Holder requires a new ViewHolder
		if (convertView == null) {
			// The holder is one shared field, not per row. It is reassigned on every call before
			// setLead reads it, so setLead must run right after this branch.
			convertView = mInflater.inflate(rowLayout, null);		
			holder = new ViewHolder();
			initializeViews(convertView);			
			convertView.setTag(holder);			
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Binds whatever holder was just assigned, either new or taken from the recycled row's
		// tag.
		setLead(position);	
		
		return convertView;
	}

	/**
	 * Method for initializing the view.
	 */
	private void initializeViews(View convertView) {
		
		ViewInitializer vInit = new ViewInitializer(convertView);
		
		holder.layoutOutter = (RelativeLayout) vInit.get(R.id.layout_outter);
		holder.ivAdPhoto = (ImageView) vInit.get(R.id.iv_ad_photo);
		holder.tvAdTitle = (TextView) vInit.get(R.id.tv_ad_title);
		holder.tvAdPrice = (TextView) vInit.get(R.id.tv_ad_price);
		holder.tvUnreadReplies = (TextView) vInit.get(R.id.tv_unread_replies);
	
	}
	
	
	/**
	 * The method responsible for initializing the views with values.
	 */
	private void setLead(int position) 
	{		
		Lead lead = getItem(position);
		
		loadImage(lead.getAd().getPhoto(), holder.ivAdPhoto);
		holder.tvAdTitle.setText(lead.getAd().getFormattedTitle(activity));
		holder.tvAdPrice.setText(lead.getAd().getFormattedPrice(activity));
		
		// Leads with unread replies get the badge and a white background; others hide the badge and
		// clear the background a recycled row may carry. The badge shows the count as text.
		if(lead.getUnread() != 0) {
			holder.tvUnreadReplies.setVisibility(View.VISIBLE);
			holder.tvUnreadReplies.setText(lead.getUnread() + "");
			
			holder.layoutOutter.setBackgroundColor(activity.getResources().getColor(R.color.white));
		} else {
			holder.tvUnreadReplies.setVisibility(View.GONE);
			holder.layoutOutter.setBackgroundResource(0);
		}			
		

	}

	/**
	 * Method for adding all the items to the adapter.
	 */
	public void addLeads(ArrayList<Lead> leads) {
		// Appends in list order. ArrayAdapter.add notifies by default, so the list is told of each
		// item separately.
		for(int i = 0; i < leads.size(); i++)
		{
			add(leads.get(i));
		}
	}
	
	/**
	 * Method for loading the ad image into the given view.
	 */
	private void loadImage(String url, ImageView iv) 
	{
		Util.load_ad_image_into_view(getContext(), iv, url);	
	}
	
}
