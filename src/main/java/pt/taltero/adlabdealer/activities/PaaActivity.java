/*
 * Drives the place-ad screen, where an ad is created or edited against a category and type. The
 * activity loads the groups and fields for that category and type from SQLite, splits the fields
 * by group for the pager fragments, and keeps the ad's attributes and photos in memory. Every
 * setter writes through to the database at once, marks the ad as edited and clears its
 * ready-to-sync flag. Fragments call back into this activity to read and write values. publish_ad
 * hands the ad to PublishAdsService and returns to MainActivity.
 */
package pt.taltero.adlabdealer.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.taltero.adlabdealer.AdlabDealerConfig;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.adapters.NavDrawerAdapter;
import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.fragments.ListPaaCatsFragment;
import pt.taltero.adlabdealer.fragments.PAAFieldsFragment;
import pt.taltero.adlabdealer.models.Ad;
import pt.taltero.adlabdealer.models.Ad_attr;
import pt.taltero.adlabdealer.models.Ad_photo;
import pt.taltero.adlabdealer.models.Group;
import pt.taltero.adlabdealer.models.GroupState;
import pt.taltero.adlabdealer.models.PAACategory;
import pt.taltero.adlabdealer.models.PAAfield;
import pt.taltero.adlabdealer.models.User;
import pt.taltero.adlabdealer.services.PublishAdsService;
import pt.taltero.adlabdealer.sqlite.AdAttrSql;
import pt.taltero.adlabdealer.sqlite.AdPicsSql;
import pt.taltero.adlabdealer.sqlite.AdSql;
import pt.taltero.adlabdealer.sqlite.PAAComboSql;
import pt.taltero.adlabdealer.sqlite.PAAFieldSql;
import pt.taltero.adlabdealer.sqlite.PAAGroupSql;
import pt.taltero.adlabdealer.sqlite.UserSql;
import pt.taltero.adlabdealer.sync.DeleteUserAdsRunnable;
import pt.taltero.adlabdealer.utils.NavMenuItem;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.lib.helper.ResumableFragmentHelper;
import pt.taltero.lib.util.Log;
import pt.taltero.lib.util.UtilFragment;
import pt.taltero.mvtracking.MVTrackingOLD.MVTracking;

@SuppressLint("UseSparseArrays")
public class PaaActivity extends AppCompatActivity {

	/**
	 * Declared but the only logger call that uses it is in get_country_id; all other logging goes
	 * through Log.TAG, which initializeStuff sets.
	 */
	private static final String TAG = "PaaActivity";
	
	private DrawerLayout mDrawerLayout;
	public ActionBarDrawerToggle mDrawerToggle;
	private ViewPager mPager;
	private PAAFieldsFragment.ScreenSlidePagerAdapter mPagerAdapter;
	ArrayList<NavMenuItem> navDrawerItems;
	private RelativeLayout leftDrawer;
	private ListView mDrawerList;
	private TextView online_offline;
	BroadcastReceiver networkStateReceiver;
	/**
	 * Both are -1 when the launching intent lacks them, which sends startPAAfragment to the
	 * category list.
	 */
	private int paa_cat_id, paa_type_id;
	/**
	 * -1 means no stored ad yet; create_ad_if_new and startPAAfragment set it from the Ad.
	 */
	private int internal_ad_id = -1;
	/**
	 * loaded suppresses the connectivity toast for the first broadcast after each registration;
	 * is_new decides whether leaving asks for confirmation; the other three mirror the ad's stored
	 * flags so the database is only written when they change.
	 */
	boolean is_new = true, loaded = false, local_edited = false, ready_to_sync = false, paa_valid = false;
	
	private Ad ad;
	
	/**
	 * Null until initGroupsAndFields runs, so getGroups returns null before a category is chosen.
	 */
	private ArrayList<Group> groups;
	/**
	 * Insertion-ordered map from group id to that group's fields, rebuilt by
	 * divide_fields_by_group.
	 */
	private HashMap<Integer, PAAfield[]> fields_by_group;
	/**
	 * Cached attributes of the current ad, keyed by field key; each setter updates this map and
	 * the matching database row together.
	 */
	private HashMap<String,Ad_attr> ad_attrs;
	/**
	 * deleted_pics holds photos that already have an external id and were removed here, kept so
	 * their removal can be reported later.
	 */
	private ArrayList<Ad_photo> pics, deleted_pics;
	private ArrayList<PAAfield> fields;
	
	/**
	 * Fields of the current category and type keyed as PAAFieldSql returns them; initGroups looks
	 * up a field's type here.
	 */
	private LinkedHashMap<String, PAAfield> hash_fields;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loaded = false;

		setContentView(R.layout.activity_main);
		
		// The intent extras decide between starting a fresh ad and editing a stored one; see
		// startPAAfragment.
		paa_cat_id = getIntent().getIntExtra("cat_id", -1);
		paa_type_id = getIntent().getIntExtra("type_id", -1);
		internal_ad_id = getIntent().getIntExtra("ad_id", -1);
	
		// Must run before startPAAfragment, which replaces these collections when an existing ad
		// is loaded.
		initializePAAObjects();
		initializeStuff();
		
		
		startPAAfragment();
	}
	
	@Override
	protected void onPause(){
		// Pairs with the registration in onResume, so the receiver is only active while the
		// activity is in the foreground.
		unregisterReceiver(networkStateReceiver);
		super.onPause();
	}
	
	@Override
	protected void onResume(){
		
		// Reset on every resume so the first connectivity broadcast after registering only updates
		// the drawer label, with no toast.
		loaded = false;

		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkStateReceiver, filter);
        
        setMenuItemChecked();
        
		super.onResume();
	}
	
	private void setMenuItemChecked(){
		
		//set menu item checked
		for(int i=0;i<navDrawerItems.size();i++){
			NavMenuItem item = navDrawerItems.get(i);
			// The entry with ID 2 is highlighted here and ignored in selectItem, so tapping it
			// leaves the screen unchanged.
			if(item.getID() == 2 ){
				mDrawerList.setItemChecked(i, true);
				break;
			}
		}
	}
	
	private void initializePAAObjects() {
		groups = null;
		ad_attrs = new HashMap<String,Ad_attr>();
		pics = new ArrayList<Ad_photo>();
		deleted_pics = new ArrayList<Ad_photo>();
	}
	
	private void initializeStuff() {
		Log.LOG = true;
		Log.TAG = "AdlabDealer";
		Log.i("------ Starting AdlabDealer -------");
		startBackStackListener();
		startActionBar();
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		leftDrawer = (RelativeLayout) findViewById(R.id.left_drawer_rl);
		leftDrawer.setPadding(0, 0, 0, 0);

		online_offline = (TextView) leftDrawer.findViewById(R.id.acc_type);

		// The sync service is only started when a network is available at creation; otherwise the
		// drawer just shows offline.
		if (Util.isNetworkAvailable(this)) {
			online_offline.setText(R.string.online);

			Intent i = new Intent(getBaseContext(), PublishAdsService.class);
			startService(i);

		} else {
			online_offline.setText(R.string.offline);
		}
		
		// Builds the receiver but does not register it; onResume does that.
		setOnNetworkChange();

		startActionBarDrawerToggle();

		// mDrawerToggle must exist before this call, hence startActionBarDrawerToggle runs first.
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		startNavigationDrawer();
	}
	

	private void startBackStackListener() {
		// preparing fragments that need to be added to the back stack
		ArrayList<String> fragmentsInBackStack = AdlabDealerConfig
				.getFragmentsInBackStack();

		ResumableFragmentHelper resFragHelper = new ResumableFragmentHelper(
				this, fragmentsInBackStack);
		resFragHelper.addOnBackStackChangedListener();
	}

	private void startActionBar() {
		// actionbar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(
						R.drawable.action_bar_background_paa));
	}

	public void activateBack() {
		// With the indicator off, the home button is no longer consumed by the toggle and reaches
		// the android.R.id.home case in onOptionsItemSelected.
		mDrawerToggle.setDrawerIndicatorEnabled(false);
	}

	public void deactivateBack() {
		mDrawerToggle.setDrawerIndicatorEnabled(true);
	}

	private void startActionBarDrawerToggle() {
		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		mDrawerLayout, /* DrawerLayout object */
		R.string.drawer_open, /* "open drawer" description for accessibility */
		R.string.drawer_close /* "close drawer" description for accessibility */
		) {
			public void onDrawerClosed(View view) {
			}

			public void onDrawerOpened(View drawerView) {
			}
		};
	}
	
	//on back pressed 
	@Override
	public void onBackPressed() {
		//default behaviour
		super.onBackPressed();
	    Log.i("back pressed: #"+ 
	    		getSupportFragmentManager().getBackStackEntryCount());
	    // Checked after super has popped a fragment, so a count of 0 means the last screen is
	    // gone; a new ad then needs confirmation, with -1 telling the dialog to finish instead of
	    // opening a menu section.
	    if
	    ( 
	    	getSupportFragmentManager().getBackStackEntryCount() == 0
	    )
	    {
	    	//check state of submit first
	    	if( is_new )
	    		showConfirmExitPaaConfirmation(-1);
	    	else
	    		finish();
	    }
	}

	private void startNavigationDrawer() {
		navDrawerItems = AdlabDealerConfig.getNavDrawerItems(this);

		NavDrawerAdapter mAdapter = new NavDrawerAdapter(this,
				R.layout.row_nav_drawer_general,
				R.layout.row_nav_drawer_top_item);
		mAdapter.addAllItems(navDrawerItems);
		mDrawerList.setAdapter(mAdapter);

		// Set the list's click listener
		mDrawerList
				.setOnItemClickListener(new ListView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						selectItem(position);
					}
				});

		setMenuItemChecked();
	}

	/** Leaves the place-ad screen for the selected menu section */
	private void selectItem(int position) {
		NavMenuItem selected = navDrawerItems.get(position);

		switch(selected.getID()){
    	case 2:
    		break;
    	default:
    		// The dialog receives the item ID, as the other branch sends, and uses it as menu_section.
    		if(is_new)
    			showConfirmExitPaaConfirmation(selected.getID());
    		else{
        		Intent i = new Intent(this,MainActivity.class);
        		i.putExtra("menu_section", selected.getID());
        		startActivity(i);
    		}
    	}
			
		mDrawerLayout.closeDrawer(leftDrawer);
	}

	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes the click only while the drawer indicator is enabled; otherwise the
		// home id falls through to the back stack pop.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		// Handle your other action bar items...
		int itemId = item.getItemId();
		switch (itemId) {
		case android.R.id.home:
			getSupportFragmentManager().popBackStack();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/*
	 * Called after OnCreate
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		if (mDrawerToggle != null)
			mDrawerToggle.syncState();
	}

	/*
	 * Called on configuration Changed
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		if (mDrawerToggle != null)
			mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	private void setOnNetworkChange() {
		/*
		 * Receiver to perform action on network status changed, and change
		 * the text on DrawerMenu
		 */
		networkStateReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				// The label always tracks the current state; the toast is shown only after the
				// first broadcast has set loaded.
				if (Util.isNetworkAvailable(context)) {
					online_offline.setText(R.string.online);
					if (loaded)
						Toast.makeText(getApplicationContext(),
								context.getString(R.string.online),
								Toast.LENGTH_SHORT).show();
				} else {
					online_offline.setText(R.string.offline);
					if (loaded)
						Toast.makeText(getApplicationContext(),
								context.getString(R.string.offline),
								Toast.LENGTH_SHORT).show();
				}

				if (!loaded) {
					loaded = true;
				}

			}
		};
	}

	private void startPAAfragment() {
		
		// Any missing id means there is no ad to edit, so the user picks a category from the list
		// and ad stays null until create_ad_if_new.
		if( paa_cat_id == -1 || paa_type_id == -1 || internal_ad_id == -1){
			ListPaaCatsFragment paaFragment = ListPaaCatsFragment.newInstance(paa_cat_id);
			UtilFragment.replaceFragmentAddToBackstack(this, paaFragment,
					R.id.content_frame, "ListPaaCatsFragment");
			ad = null;
		}
		else{
			is_new = false;
			//get ad from db
			AdSql asql = new AdSql(this);
			asql.open();
			ad = asql.getAdInternal(internal_ad_id);
			asql.close();
			// An id with no stored ad is reset to -1, so the recursive call always takes the
			// category-list branch and cannot loop.
			if( ad == null ){
				internal_ad_id = -1;
				startPAAfragment();
			}
			else{
			
				// The cached flags start from the stored ad so setLocalEdited,
				// update_is_ready_sync and update_is_valid only write on a real change.
				local_edited = ad.isEdited();
				ready_to_sync = ad.isReadyToSync();
				paa_valid = ad.isPaaValid();
				
				initGroupsAndFields( paa_cat_id, paa_type_id );
			
				AdAttrSql attrsql = new AdAttrSql(this);
				attrsql.open();
				ad_attrs = attrsql.getAdAttrs(internal_ad_id);
				attrsql.close();
				
				Log.i("edit, attrs size : "+ad_attrs.size());
				
				AdPicsSql adpicssql = new AdPicsSql(this);
				adpicssql.open();
				// The false and true arguments split the stored photos into the visible list and
				// those already marked deleted.
				pics = adpicssql.getAdPics(internal_ad_id, false);
				deleted_pics = adpicssql.getAdPics(internal_ad_id, true);
				adpicssql.close();
				
				Log.i("n pics : "+pics.size());
				Log.i("n deleted pics : "+deleted_pics.size());
				
				PAAFieldsFragment paaFieldsFragment = PAAFieldsFragment.newInstance(0,paa_cat_id,paa_type_id,false);
				
				// start the fragment
				UtilFragment.replaceFragmentAddToBackstack(this, paaFieldsFragment,
		                R.id.content_frame, "PAAFieldsFragment");
			}
			
		}
		
	}
	
	
	/**
	 * Returns true only when a new Ad was built; in both cases internal_ad_id ends up equal to the
	 * ad's internal id, which the attribute setters need.
	 */
	public boolean create_ad_if_new(){
		boolean ret;
		
		if(ad == null ){
			ret = true;
		}
		else
			ret = false;
		
		
		if(ad == null){
			//create base ad
			ad = new Ad(paa_cat_id,paa_type_id,this);
		}
		else{
			//just update
			ad.setType_id(paa_type_id);
			ad.setCat_id(paa_cat_id);
			AdSql asql = new AdSql(this);
			asql.open();
			asql.update_new_ad_paa(ad.getInternal_id(), paa_cat_id, paa_type_id);
			asql.close();
			
		}
			
		
		Log.i("creating ad, internal_id: "+ad.getInternal_id());
		internal_ad_id = ad.getInternal_id();
		return ret;
	}
	
	@SuppressLint("UseSparseArrays")
	private void divide_fields_by_group(){
		//divide fields by groups
		
		//iniciar pre_mapping
		LinkedHashMap<Integer,ArrayList<PAAfield>> helper_tmp = new LinkedHashMap<Integer,ArrayList<PAAfield>>();
		
		// Seeding the map from groups first keeps the groups' order; a group with no fields still
		// gets an empty array.
		for( Group g : groups ){
			Log.i("group_id : "+g.getId());
			helper_tmp.put(g.getId(), new ArrayList<PAAfield>());
		}
		
		
		//iniciar mapping
		fields_by_group = new LinkedHashMap<Integer,PAAfield[]>();
		
		for( PAAfield field : fields ){
			int group_id = field.getGroup_id();
			Log.i("for group_id: "+group_id);
			if( group_id == 30 )
				Log.i("divide g30: f"+field.getId());
			// Fields pointing to a group not in groups get their own entry, appended after the
			// known groups in order of first appearance. Example: groups 5 and 7 and fields in
			// groups 7, 9, 5 give keys 5, 7, 9 with one field each.
			if( helper_tmp.containsKey(group_id) == false )
				helper_tmp.put(group_id, new ArrayList<PAAfield>());
			helper_tmp.get(group_id).add(field);
		}
		
		for(Map.Entry<Integer, ArrayList<PAAfield>> e: helper_tmp.entrySet()){
			
			ArrayList<PAAfield> al_aux = e.getValue();
			
			fields_by_group.put(e.getKey(), al_aux.toArray(new PAAfield[al_aux.size()]));
		}
	}
	
	
	public void setViewPagerAndAdapter(ViewPager v, PAAFieldsFragment.ScreenSlidePagerAdapter p){
		mPager = v;
		mPagerAdapter = p;
	}
	
	public void notify_change(){
		// Only refreshes the page currently shown, and only once a fragment has registered the
		// pager through setViewPagerAndAdapter and that page's fragment exists.
		if(mPager != null && mPagerAdapter != null && mPagerAdapter.HasFragment( mPager.getCurrentItem() )){
			mPagerAdapter.getFragment( mPager.getCurrentItem() ).notifyAdapter();
		}
	}
	public void setCatIdTypeId( int cat_id, int type_id ){
		paa_cat_id = cat_id;
		paa_type_id = type_id;
	}
	
	public ArrayList<Group> getGroups(){
		return groups;
	}
	
	public PAAfield[] getFieldsByGroupId( int group_id ){
		// Unknown groups yield an empty array rather than null; fields_by_group must already be
		// built by initGroupsAndFields.
		return fields_by_group.containsKey(group_id) ? 
				fields_by_group.get(group_id) : new PAAfield[0];
	}
	


	public void setActiobarTitle(String title) {
		getSupportActionBar().setTitle(title);
	}
	
	public boolean getCheckbox(String key){
		// True only when the stored value is exactly "1"; a missing key counts as unchecked.
		return ad_attrs.containsKey(key) ?
		ad_attrs.get(key).getValue().equals("1") : false;
	}
	
	public Ad_attr getfield(String key){
		return ad_attrs.containsKey(key) ?
				ad_attrs.get(key) : null;		
	}
	
	private void setLocalEdited() {

		// Only the first edit writes to the database; later calls return at once because of the
		// flag. Requires ad to be non-null.
		if (!local_edited) {
			local_edited = true;

			AdSql asql = new AdSql(this);
			asql.open();

			ad.setEdited(true);

			asql.setEdited(ad.getInternal_id());
			asql.close();

		}
	}
	
	public void setCheckbox(String key,boolean state){
		// The change broadcast goes out before anything is saved.
		Intent i = new Intent("pt.taltero.adlabdealer.paa.change");
        sendBroadcast(i);
        
		//internal attr save
		AdAttrSql asql = new AdAttrSql(this);
		asql.open();
		//if not exist create
		if( !ad_attrs.containsKey(key) ){
			// A new checkbox row uses the key as both name and label, and stores "1" or "0" as
			// both value and friendly value.
			int ad_attr_id = asql.createAdAttrRetId(internal_ad_id,key,key,state ? "1" : "0",state ? "1" : "0");
			ad_attrs.put(key, new Ad_attr(ad_attr_id,internal_ad_id,key,key,state ? "1" : "0",state ? "1" : "0"));
		}
		else{
			ad_attrs.get(key).setValue(state ? "1" : "0");
			asql.updateAdAttr(state ? "1" : "0",state ? "1" : "0",key,internal_ad_id);
		}
		asql.close();
		// Every edit also clears a pending ready-to-sync state, so a published ad must be
		// published again after changes.
		setLocalEdited();
		update_is_ready_sync(false);
	}
	
	public void setTextField(String key,String text){
		Intent i = new Intent("pt.taltero.adlabdealer.paa.change");
        sendBroadcast(i);
		
		//internal attr save
		AdAttrSql asql = new AdAttrSql(this);

		Log.i("set data: "+text+" on field: "+key);
		asql.open();
		// Text fields store the same text as value and friendly value.
		if( ad_attrs.containsKey(key) ){
			ad_attrs.get(key).setValue(text);
			asql.updateAdAttr(text, text,key, internal_ad_id);
		}
		else{
			int ad_attr_id = asql.createAdAttrRetId(internal_ad_id, key, "name_label_onapp", text, text);
			ad_attrs.put(key, new Ad_attr(ad_attr_id,internal_ad_id,key, "name_label", text, text ));
		}
		asql.close();
		setLocalEdited();
		update_is_ready_sync(false);
	}
	
	
	
	public void setComboField( String key, String value, String friendly_value){
		Intent i = new Intent("pt.taltero.adlabdealer.paa.change");
        sendBroadcast(i);
		//internal attr save
		AdAttrSql asql = new AdAttrSql(this);
		
		Log.i("set data combo: "+value+" on field: "+key+"friendly: "+friendly_value);
		asql.open();
		
		// For combos, value is the selected id and friendly_value the text shown to the user; both
		// are cached and persisted.
		if(ad_attrs.containsKey(key)){
			ad_attrs.get(key).setValue(value);
			ad_attrs.get(key).setFriendly_value(friendly_value);
			asql.updateAdAttr(value, friendly_value,key, internal_ad_id);
		}
		else{
			int ad_attr_id = asql.createAdAttrRetId(internal_ad_id, key, "name_label_onapp", value, friendly_value);
			ad_attrs.put( key, new Ad_attr(ad_attr_id,internal_ad_id,key, "name_label", value, friendly_value) );
		}
		asql.close();
		setLocalEdited();
		update_is_ready_sync(false);
	}
	
	public String getFriendlyName(String key){
		// Returns "" when the field has no value yet.
		if( ad_attrs.containsKey(key) ){
			Ad_attr aa = ad_attrs.get(key);
			return aa.getFriendly_value(); 
		}
		else return "";
	}
	
	public String getFieldLabel(String key){
		// Linear scan by key; the first match wins and an unknown key gives "".
		for( PAAfield f : fields ){
			if( f.getKey().equals(key) ){
				return f.getLabel();
			}
		}
		return "";
	}
	
	public ArrayList<Ad_photo> getPics(){
		return pics;
	}
	
	public void setPics(ArrayList<Ad_photo> adpics){
		pics = adpics;
	}
	
	/**
	 * GroupState.calcValues derives per-group state from the fields of each group and the current
	 * attribute values.
	 */
	public HashMap<Integer,GroupState> calcGroupStates(){
		return GroupState.calcValues(fields_by_group,ad_attrs);
	}
	
	public void setMainPhoto(String local_url){
		ad.setPhoto(local_url);
		AdSql asql = new AdSql(this);
		asql.open();
		asql.update_main_pic(ad,local_url);
		asql.close();
	}
	
	public void rem_main_pic(){
		// An empty string clears the main photo both on the Ad and in its row.
		ad.setPhoto("");
		AdSql asql = new AdSql(this);
		asql.open();
		asql.update_main_pic(ad,"");
		asql.close();
	}
	
	
	public void remove_pic(int index){
		Ad_photo ad_pic = pics.get(index);
		Log.i("deleting pic id: "+ad_pic.getExternal_id());
		// Photos with an external id are kept in the database, marked edited and deleted, and
		// added to deleted_pics; photos without one (-1) are deleted outright.
		if( ad_pic.getExternal_id() != -1 ){
			deleted_pics.add(ad_pic);
			
			AdPicsSql apicsql = new AdPicsSql(this);
			apicsql.open();
			apicsql.updatePhotoStatus(ad_pic.getId(), Ad_photo.STATUS_EDITED);
			apicsql.setPicDeleted(ad_pic.getId());
			apicsql.close();
			
		}
		else{
			AdPicsSql apicsql = new AdPicsSql(this);
			apicsql.open();
			
			//check internal cases
			apicsql.deletePic( pics.get(index) );
			
			apicsql.close();
		}
		//removing pic
		pics.remove(index);
	}
	
	/**
	 * Loads groups and fields for the category and type, updates paa_cat_id and paa_type_id, and
	 * rebuilds fields_by_group.
	 */
	private void initGroupsAndFields( int cat_id, int type_id){
		//set groups and items
		PAAGroupSql groupHelper = new PAAGroupSql(this);
		groupHelper.open();
		
		// A category id of -1 is replaced by 0, and an existing ad is updated to match before
		// groups are queried.
		if( cat_id == -1 ){
			paa_cat_id = 0;
			cat_id = 0;
			if( ad != null ){
				ad.setCat_id(0);
				AdSql asql = new AdSql(this);
				asql.open();
				asql.update_new_ad_paa(ad.getInternal_id(), 0, type_id);
				asql.close();
			}
		}
			
		
		groups = groupHelper.getPaaGroups(cat_id,type_id);
		
		Log.i("cat: "+cat_id+" type: "+type_id);
		
		groupHelper.close();

		paa_cat_id = cat_id;
		paa_type_id = type_id;
		
		PAAFieldSql fieldAdapter = new PAAFieldSql(this);
		fieldAdapter.open();
		
		hash_fields = fieldAdapter.getPaaFieldsHashFiltred(cat_id,type_id);
		// The list keeps the map's iteration order, which divide_fields_by_group then follows
		// within each group.
		fields = new ArrayList<PAAfield>(hash_fields.values());
		
		fieldAdapter.close();
		
		divide_fields_by_group();
	}
	

	
	public ArrayList<Group> initGroups( PAACategory paaCat ){
		
		int cat_id = paaCat.getCat_id();
		int type_id = paaCat.getType_id();
		
		initGroupsAndFields(cat_id,type_id);
		
		// other_fields is a JSON array of objects; only the first key of each object is used, and
		// keys with no matching field are skipped.
		if( !paaCat.getOther_fields().equals("") ){
			try {
				JSONArray ja = new JSONArray(paaCat.getOther_fields());
				
				for( int i=0;i<ja.length();i++ ){
					JSONObject ofield = ja.getJSONObject(i);
					Iterator<String> iter = ofield.keys();
					if( iter.hasNext() ){
						String key = iter.next();
						String value = ofield.getString(key);
						if( hash_fields.containsKey(key)){
							String field_type = hash_fields.get(key).getType();
							// Combo-like types need a display text, looked up from the stored
							// combo options; every other type is saved as plain text.
							if( 
								field_type.equals("ComboBox") ||
								field_type.equals("ComboTable") ||
								field_type.equals("ComboTableOther") ||
								field_type.equals("Predicted")
									
							){
								PAAComboSql pcsql = new PAAComboSql(this);
								pcsql.open();
								
								String friendly_value = pcsql.getPaaComboFriendlyName(key,value);
								
								pcsql.close();
								
								setComboField(key, value, friendly_value);
							}
							else
								setTextField(key, value);
						}
					}
				}
				
			} catch (JSONException e) {
				Log.i("error parsing other_field");
			}
			catch(Exception e){
				Log.i("error parsing other_field2");
			}
		}
		
		
		/*
		 * Pre filling default user fields
		 */
		
		UserSql usql = new UserSql(this);
		usql.open();
		
		
		User u = usql.getCurrentUser(this);
		
		usql.close();
		
		// With a current user, contact fields are prefilled through the normal setters, so each
		// one is persisted and marks the ad as edited. Spaces in the name become "@@", e.g. "A B"
		// is saved as "A@@B".
		if( u != null ){
			setTextField("name", u.getName().replace(" ", "@@"));
			setTextField("phone", u.getPhone());
			setTextField("email", u.getEmail());
			setTextField("mobile", u.getMobile());
			setTextField("postal_code", u.getPostal_code());
			setCheckbox("reply_me", true );
			
			//saved id, names
			
			//country
			if ( fieldExists("country") )
				setComboField("country", "" + u.getCountry_id(),
					u.getCountryName() );
			
			//region
			if ( fieldExists("region") )
				setComboField("region", "" + u.getRegionID() , u.getRegionName() );
	
			//county
			if ( fieldExists("county") )
				setComboField("county", "" + u.getCountyID() , u.getCountyName() );
			
			//city_name
			if ( fieldExists("city_name") )
				setComboField("city_name", "" + u.getCityID() , u.getCityName() );
		
			
		}
		
		Log.i("groups: "+groups.size());
		Log.i("fields: "+fields.size());
		
		return groups;
	}
	
	/**
	 * Matches on getFieldname, not on the key used by ad_attrs.
	 */
	private boolean fieldExists(String fieldName){
		for( PAAfield field : fields ){
			if( field.getFieldname().equals(fieldName) )
				return true;
		}
		//not found
		return false;
	}
	
	public int get_country_id(){
		int ret = 0;
		try{
			// Returns 0 when no country is set or its value is not a number.
			Ad_attr attrCountry = ad_attrs.get("country");
			if( attrCountry != null )
				ret = Integer.parseInt( attrCountry.getValue() );
		}
		catch(NumberFormatException e){
			Log.e(TAG, "get_country_id: "+e.getLocalizedMessage());
			e.printStackTrace();
		}
		return ret;
	}
	
	public int get_ad_id(){
		return ad.getInternal_id();
	}
	
	public int get_cat_id(){
		return paa_cat_id;
	}
	
	public int get_type_id(){
		return paa_type_id;
	}
	
	public void publish_ad(){
		
		AdlabDealerConfig.trackPlaceAd(this, ad);
		
		MVTracking.getInstance(getApplicationContext())
		.track_click(getApplicationContext(),
		Config.getMVTrackingUrl(),
		29 );

		//update status ready_sync
		AdSql asql = new AdSql(this);
		asql.open();
		asql.setReadyToSync(internal_ad_id,true);
		asql.close();
		Toast.makeText(this, getString(R.string.publish_ad_go_sync), Toast.LENGTH_LONG).show();
		//start sync
		Intent i = new Intent(getBaseContext(), PublishAdsService.class);
		startService(i);
		
		//regressar ao menu inicial
		Intent mainActivIntent = new Intent(this,MainActivity.class);
		mainActivIntent.putExtra("menu_section", 0);
		// NEW_TASK with CLEAR_TASK drops this activity and anything beneath it, so Back from the
		// main screen cannot return to the finished ad.
		mainActivIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
		      Intent.FLAG_ACTIVITY_CLEAR_TASK);
		mainActivIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(mainActivIntent);
		
		finish();
	}
	
	//confirmation on exit add post, no submit
		private void showConfirmExitPaaConfirmation( final int position ) {
			
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        // position -1 means finish the activity; any other value is passed to
			        // MainActivity as the menu section.
			        switch (which){
			        case DialogInterface.BUTTON_POSITIVE:
			        	if( position == -1 ){
							finish();
						}
						else{
							Intent i = new Intent(PaaActivity.this,MainActivity.class);
				    		i.putExtra("menu_section", position);
				    		startActivity(i);
						}	
			            break;

			        case DialogInterface.BUTTON_NEGATIVE:
			        	// "No" deletes the stored ad by running DeleteUserAdsRunnable
			        	// synchronously on this thread before leaving; "Yes" leaves the ad stored.
			        	DeleteUserAdsRunnable r = new DeleteUserAdsRunnable(PaaActivity.this, internal_ad_id );
			    		r.run();
			    		if( position == -1 ){
							finish();
						}
						else{
							Intent i = new Intent(PaaActivity.this,MainActivity.class);
				    		i.putExtra("menu_section", position);
				    		startActivity(i);
						}	
			            break;
			        }
			    }
			};

			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			// Not cancelable, so the user must pick one of the two buttons.
			builder.setCancelable( false )
				   .setMessage( getString( R.string.ad_not_saved_confirmation ) )
				   .setPositiveButton( getString( R.string.yes ), dialogClickListener )
			       .setNegativeButton( getString( R.string.no ), dialogClickListener ).show();
		}
	
	//update readyToSync status
	public void update_is_ready_sync( boolean ready ){
		
		// Only clears the flag: passing true never writes, and false writes only when the ad was
		// ready, e.g. after publishing and then editing a field.
		if (ready_to_sync && ready == false){

			AdSql asql = new AdSql(this);
			asql.open();
			asql.setReadyToSync(internal_ad_id, ready);
			asql.close();

			ready_to_sync = ready;
			ad.setReady(ready);
		}	
	}
	
	public void update_is_valid( boolean valid ){
		// Writes to the database and the Ad only when validity actually changes, in either
		// direction.
		if ( paa_valid != valid ){

			AdSql asql = new AdSql(this);
			asql.open();
			asql.setValid(internal_ad_id, valid);
			asql.close();

			paa_valid = valid;
			ad.setValid(valid);
		}	
	}
}
