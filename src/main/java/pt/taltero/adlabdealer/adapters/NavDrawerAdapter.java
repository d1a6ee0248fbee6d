package pt.taltero.adlabdealer.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.models.User;
import pt.taltero.adlabdealer.sqlite.UserSql;
import pt.taltero.adlabdealer.utils.NavMenuItem;
import pt.taltero.adlabdealer.utils.PicassoBigCache;
import pt.taltero.lib.util.Log;
import pt.taltero.lib.util.views.ViewInitializer;

/**
 * Adapter for navigation drawer list.
 *
 */
public class NavDrawerAdapter extends ArrayAdapter<NavMenuItem> {

	
	LayoutInflater mInflater;
	
	//The layout to show the top item in the list of navigation.
	int resourceIdTopItem;
	
	//The layout to show the general item in the list of navigation.
	int resourceIdGeneralItem;
	
	/**
	 * Class for holding the items in the row.
	 */
	private static class ViewHolder {
		private TextView tvNome;
	}
	
	// Our holder
	ViewHolder holder;

	//The activity to which this adapter is associated with
	Activity activity;
	
	private static final String TAG = "NavDrawerAdapter"; 

	private static final int TYPE_GENERAL_ITEM = 0;
	private static final int TYPE_TOP_ITEM = 1;
	/**
	 * Must equal the number of distinct values getItemViewType returns; the types must stay in
	 * 0..TYPE_COUNT-1.
	 */
	private static final int TYPE_COUNT = 2;
	
	/**
	 * Constructor for the adapter.
	 * @param activity Activity to which the adapter is associated
	 * @param resourceIdGeneralItem Id of the layout to be used by the ordinary items of the list.
	 * @param resourceIdTopItem Id of the layout to be exhibited by the top item of the list.
	 */
	public NavDrawerAdapter(Activity activity, int resourceIdGeneralItem, int resourceIdTopItem) {
		super(activity.getApplicationContext(), resourceIdGeneralItem);
		
		this.activity = activity;		
		this.resourceIdGeneralItem = resourceIdGeneralItem;
		this.resourceIdTopItem = resourceIdTopItem;
		
		// inflater for inflating custom layout
		mInflater = (LayoutInflater) 
		getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		int type = getItemViewType(position);
		
		View v = null;
		
		// Holder requires a new ViewHolder
		if (convertView == null) {
			holder = new ViewHolder();
			
			// Both branches call initializeViews, which always inflates a new layout for the type.
			// The returned row is therefore never the recycled view itself.
			v = initializeViews(convertView, position, type);
			v.setTag(holder);
		}
		else{
			holder = (ViewHolder) convertView.getTag();
			v = initializeViews(convertView, position, type);
			v.setTag(holder);
		}

		setItem(position, type);	
		
		return v;
	}

	/**
	 * Method for initializing the view to be used.
	 * @param convertView The view to be passed to the inflater
	 * @param position The position of the view
	 * @param type Type of view
	 * @return The inflated view
	 */
	private View initializeViews(View convertView, int position, int type) {

		ViewInitializer vInit = new ViewInitializer(convertView);

		holder.tvNome = (TextView) vInit.get(R.id.tv_item_name);

		switch(type)
		{			
			case TYPE_GENERAL_ITEM:
			{
				convertView = mInflater.inflate(resourceIdGeneralItem, null);	
				holder.tvNome = (TextView) convertView.findViewById(R.id.tv_item_name);
			}
			break;
			case TYPE_TOP_ITEM :
			{
				convertView = mInflater.inflate(resourceIdTopItem, null);
				
				//Retrive the current user and associate it with the corresponding items on the view
				SharedPreferences prefs = activity.getSharedPreferences("pt.taltero.adlabdealer", Context.MODE_PRIVATE);
				// -1 means no stored user id.
				int uid = prefs.getInt("pt.taltero.adlabdealer.userid", -1);
				
				// Without a user, the top layout is returned inflated but with no account data.
				if(uid == -1)
					break;
				UserSql uhelp = new UserSql(activity);
				uhelp.open();
				User u = uhelp.getUser(uid);
				// The database is opened only for this single lookup and closed right after.
				uhelp.close();

				ImageView logo = (ImageView) convertView.findViewById(R.id.userMainPhoto);
				
				Log.i("img: " + u.getImage_url());
				//We've got the image url of this user
				//if the url is different of emty string tries to retrive the images
				if(!u.getImage_url().equals(""))
				PicassoBigCache.INSTANCE.getPicassoBigCache(activity)
				.load(new File(u.getImage_url()))
				.fit()
				.centerCrop()
				.into(logo); 
				
				TextView acc_name = (TextView) convertView.findViewById(R.id.acc_name);
				acc_name.setText(u.getBusiness_name());
				
				TextView acc_type = (TextView) convertView.findViewById(R.id.acc_type);
				acc_type.setText(u.getBusiness_plan());
			}
			break;		
		}
		return convertView;
	}

	/**
	 * The method responsible for initializing the views with values.
	 */
	private void setItem(int position, int type) 
	{	
		// Only general items carry a title. The top item's content comes from the user record
		// filled in initializeViews.
		if(type == TYPE_GENERAL_ITEM)
		{
			NavMenuItem itemName = getItem(position);		
			holder.tvNome.setText(itemName.getTitle());
		}

	}

	/**
	 * Method for adding all the items to the adapter.
	 */
	public void addAllItems(ArrayList<NavMenuItem> items) {
		for(int i = 0; i < items.size(); i++)
		{
			add(items.get(i));
		}
	}
	
	/**
	 * Override required to handle multiple types of views.
	 */
	@Override
	public int getViewTypeCount() {
	    return TYPE_COUNT;
	}
	
	/**
	 * Override required to handle multiple types of views.
	 * It receives a int with the position and returns the type of the item.
	 * <br>
	 * The types are defined as follows:
	 * <ul>
	 *  <li>0 - General Item</li>
	 *  <li>1 - Top Item</li>
	 * </ul>
	 */
	@Override
	public int getItemViewType(int position) {
	    // Position 0 is always the account header; every other position is a menu entry.
	    return position == 0 ? TYPE_TOP_ITEM : TYPE_GENERAL_ITEM;
	}
	
}
