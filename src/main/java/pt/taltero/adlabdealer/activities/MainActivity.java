/*
 * Hosts the app's navigation: a drawer list built from the configured menu items, an action bar
 * toggle, and a content frame whose fragment is swapped when an item is chosen. The launching
 * intent decides the first screen: without a menu section it shows the sync fragment with the
 * action bar hidden, otherwise it checks that drawer row and runs its action. A choice is stored
 * as a pending runnable and posted once the drawer closes, so the content changes after the drawer
 * is out of the way. The screen also shows network state in the drawer header, starts the
 * publishing service when online, and shows a privacy policy button once a link is stored.
 */
package pt.taltero.adlabdealer.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pt.taltero.adlabdealer.AdlabDealerConfig;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.adapters.NavDrawerAdapter;
import pt.taltero.adlabdealer.events.EventUserTopAdsFinished;
import pt.taltero.adlabdealer.fragments.BumpAdsFragment;
import pt.taltero.adlabdealer.fragments.DashboardFragment;
import pt.taltero.adlabdealer.fragments.LeadsFragment;
import pt.taltero.adlabdealer.fragments.ListAdsManageFragment;
import pt.taltero.adlabdealer.fragments.ListAdsStatsFragment;
import pt.taltero.adlabdealer.fragments.ListAdsSyncFragment;
import pt.taltero.adlabdealer.fragments.SyncFragment;
import pt.taltero.adlabdealer.fragments.TopAdsFragment;
import pt.taltero.adlabdealer.services.PublishAdsService;
import pt.taltero.adlabdealer.sync.Sync;
import pt.taltero.adlabdealer.utils.NavMenuItem;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.adlabdealer.utils.UtilActionBar;
import pt.taltero.lib.helper.ResumableFragmentHelper;
import pt.taltero.lib.util.Log;
import pt.taltero.lib.util.UtilFragment;
import pt.taltero.lib.views.FontTextView;

/**
 * Main navigation
 **/
public class MainActivity extends AppCompatActivity {
    /**
     * Set in initializeStuff; the back and resume handlers use it and the list below without a
     * null check, so they rely on onCreate having run.
     */
    private DrawerLayout mDrawerLayout;
    // Nav Drawer list view
    private ListView mDrawerList;
    // Action Bar Drawer
    public ActionBarDrawerToggle mDrawerToggle;
    // view for nav-drawer and to get onlie/offline
    private TextView online_offline;
    private RelativeLayout leftDrawer;
    /**
     * Created once in setOnNetworkChange, registered in every onResume and unregistered in every
     * onPause, so the two calls stay paired.
     */
    BroadcastReceiver networkStateReceiver;
    /**
     * False until the first broadcast after each registration has been handled; that first one
     * only updates the label, later ones also toast.
     */
    boolean loaded = false;
    //nav titles
    ArrayList<NavMenuItem> navDrawerItems;

    /**
     * Action picked in the drawer, waiting to run; it is posted to the handler and cleared either
     * when the drawer closes or directly at startup.
     */
    Runnable mPendingRunnable;

    Handler handler = new Handler();

    private Button btnPrivacyPolicy;
    /**
     * Keeps the privacy policy click listener from being attached again on later updates.
     */
    private boolean updatedPrivacyPolicy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);

        // -1 means no section was requested and is treated as the login path; is_publish and
        // update_leads are passed through to the manage ads and leads screens.
        int menu_position = getIntent().getIntExtra("menu_section", -1);
        boolean is_publish = getIntent().getBooleanExtra("is_publish", false);
        boolean update_leads = getIntent().getBooleanExtra("update_leads", false);
        Log.i("menu position: " + menu_position);
        // Hidden before setContentView so the login screen starts without an action bar.
        if (menu_position == -1) //we are at login screen
            UtilActionBar.getActionBar(this).hide();

        setContentView(R.layout.activity_main);
        initializeStuff(menu_position, is_publish, update_leads);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is tied to onStart and onStop, so sync events are only received while the
        // activity is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Matches the registration in onResume; unregistering a receiver that is not registered
        // throws, so these two must stay in step.
        unregisterReceiver(networkStateReceiver);
        super.onPause();
    }

    /**
     * Does nothing before the drawer layout has been found; activateDrawer below reverses this
     * lock.
     */
    public void deactivateDrawer() {
        if (mDrawerLayout != null)
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void activateDrawer() {
        if (mDrawerLayout != null)
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    protected void onResume() {
        // Reset so the broadcast that arrives after re-registering refreshes the label without a
        // toast.
        loaded = false;
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkStateReceiver, intentFilter);
        // Clears the check on list row 2 each time the activity comes back to the front.
        mDrawerList.setItemChecked(2, false);
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.START))
            mDrawerLayout.closeDrawers();
        else {
            Log.i("back pressed: #" + getSupportFragmentManager().getBackStackEntryCount());
            // With a single back stack entry, popping would leave an empty content frame, so the
            // activity is finished instead.
            if (getSupportFragmentManager().getBackStackEntryCount() == 1) //don't show btn back on top menu
                finish();
            else
                super.onBackPressed();
        }
    }

    /**
     * Initialize everything
     */
    private void initializeStuff(int menu_position, boolean is_publish, boolean update_leads) {
        Log.LOG = true;
        Log.TAG = "AdlabDealer";
        Log.i("------ Starting AdlabDealer -------");

        // The back stack listener is set up before any fragment is added, so the first transaction
        // is already observed.
        startBackStackListener();
        startActionBar();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // DRAWER LIST ITEMS
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        //header
        leftDrawer = (RelativeLayout) findViewById(R.id.left_drawer_rl);
        FontTextView app_version = (FontTextView) findViewById(R.id.tv_appversion);
        app_version.setText("1.3.1 (24)");

        // show status online/offline
        online_offline = (TextView) leftDrawer.findViewById(R.id.acc_type);
        // The service is started only if a network is available at launch; later changes only
        // update the label.
        if (Util.isNetworkAvailable(this)) {
            startService(new Intent(getBaseContext(), PublishAdsService.class)); //force publish/manage ads if internet connection is available
            online_offline.setText(R.string.online);
        } else {
            online_offline.setText(R.string.offline);
        }
        setOnNetworkChange(); //listener to detect network changes

        startActionBarDrawerToggle();
        // Called at startup so a link stored in an earlier session shows the button at once; the
        // event handler repeats it after a top ads sync.
        updatePrivacyPolicy();
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        startNavigationDrawer();

        if (menu_position == -1) { // no Menu
            startLoginFragment();

        } else {
            // menu_position is used as a list row here, while selectItem runs the action of the
            // item stored at that row.
            mDrawerList.setItemChecked(menu_position, true); //otherwise, select the corresponding item in drawer list
            selectItem(menu_position, is_publish, update_leads);
            // The pending action is posted directly here instead of waiting for the drawer close
            // callback; clearing it keeps that callback from running it a second time.
            if (mPendingRunnable != null) {
                handler.post(mPendingRunnable);
                mPendingRunnable = null;
            }
        }
    }

    /**
     * UserTopAds sync finished
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventUserTopAdsFinished uta) {
        // A top ads sync may have stored a privacy policy URL, so the button's visibility is
        // checked again.
        updatePrivacyPolicy();
    }

    private void updatePrivacyPolicy() {
        SharedPreferences shared_preferences = getSharedPreferences("pt.taltero.adlabdealer", Context.MODE_PRIVATE);
        String urlPrivacyPolicy = shared_preferences.getString("pt.taltero.adlabdealer.url_privacy_policy", "");
        // The button is shown once a non-empty URL is stored and is not hidden again by this
        // method.
        if (urlPrivacyPolicy != null && urlPrivacyPolicy.length() > 0) {
            btnPrivacyPolicy = (Button) findViewById(R.id.btn_privacy_policy);
            btnPrivacyPolicy.setVisibility(View.VISIBLE);
            // The listener keeps the URL read when it was first attached; later calls only set
            // visibility.
            if (!updatedPrivacyPolicy) {
                updatedPrivacyPolicy = true;
                btnPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlPrivacyPolicy));
                        startActivity(browserIntent);
                    }
                });
            }
        }
    }

    private void startBackStackListener() {
        // set fragments that can be resumed
        ArrayList<String> fragmentsInBackStack = AdlabDealerConfig.getFragmentsInBackStack();
        ResumableFragmentHelper resFragHelper = new ResumableFragmentHelper(this, fragmentsInBackStack);
        resFragHelper.addOnBackStackChangedListener();
    }

    private void startActionBar() {
        // enable ActionBar app icon to behave as action to toggle nav drawer
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void startActionBarDrawerToggle() {
        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
        ) {
            // Runs the action chosen in selectItem after the drawer has finished closing, then
            // clears it so it runs once.
            public void onDrawerClosed(View view) {
                if (mPendingRunnable != null) {
                    handler.post(mPendingRunnable);
                    mPendingRunnable = null;
                }
            }

            public void onDrawerOpened(View drawerView) {
            }
        };
    }

    private void startNavigationDrawer() {

        navDrawerItems = AdlabDealerConfig.getNavDrawerItems(this);

        // setting the nav drawer list adapter
        NavDrawerAdapter mAdapter = new NavDrawerAdapter(this, R.layout.row_nav_drawer_general, R.layout.row_nav_drawer_top_item);
        mAdapter.addAllItems(navDrawerItems);

        mDrawerList.setAdapter(mAdapter);

        // set list items
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
    }

    /**
     * Slide menu item click listener
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position, false, false);
        }

    }

    private void selectItem(int position, final boolean is_publish, final boolean update_leads) {
        // The row position picks the item, but the switch below dispatches on the item's own ID,
        // so drawer order and IDs can differ.
        final NavMenuItem selected = navDrawerItems.get(position);


        final MainActivity activity = this;


        // On menu option click it waits to the drawer item be closed and after that start the corresponding fragment
        mPendingRunnable = new Runnable() {

            @Override
            public void run() {
                // IDs 0 and 1 both open the dashboard, 2 starts a separate activity, 9 asks for
                // logout, 10 runs a sync in place; any other ID does nothing.
                switch (selected.getID()) {
                    case 0:
                        startDashBoardFragment();
                        break;
                    case 1:
                        startDashBoardFragment();
                        break;
                    case 2:
                        Intent i = new Intent(activity, PaaActivity.class);
                        startActivity(i);
                        break;
                    case 3:
                        startManageAdsFragment(is_publish);
                        break;
                    case 4:
                        startBumpAdsFragment();
                        break;
                    case 5:
                        startTopAdsFragment();
                        break;
                    case 6:
                        startLeadsFragment(update_leads);
                        break;
                    case 7:
                        startStatsFragment();
                        break;
                    case 8:
                        startSyncAdsFragment();
                        break;
                    case 9:
                        showLogoutConfirmation();
                        break;
                    case 10:
                        Sync s = new Sync(activity);
                        s.sync();
                        break;
                    default:
                        break;
                }

            }
        };

        // Closing the drawer leads to onDrawerClosed, which posts the pending runnable.
        mDrawerLayout.closeDrawer(leftDrawer);
    }

    /**
     * Dashboard Fragment
     **/
    private void startDashBoardFragment() {
        DashboardFragment f = DashboardFragment.newInstance();
        // Each screen opened from the drawer is added to the back stack, which onBackPressed
        // counts.
        UtilFragment.replaceFragmentAddToBackstack(this, f, R.id.content_frame, "DashboardFragment");
        // Only the dashboard sets the action bar background; other screens leave whatever was last
        // set.
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_background_dashboard));
    }

    /**
     * Manage Ads Fragment
     **/
    private void startManageAdsFragment(boolean is_publish) {
        ListAdsManageFragment f;
        f = ListAdsManageFragment.newInstance(is_publish, ListAdsManageFragment.ALL_ACTION);
        // The stats screen below reuses this same tag.
        UtilFragment.replaceFragmentAddToBackstack(this, f, R.id.content_frame, "ListManageSyncFragment");
    }


    /**
     * Sync Ads Fragment
     **/
    private void startSyncAdsFragment() {
        ListAdsSyncFragment f;
        f = ListAdsSyncFragment.newInstance();
        UtilFragment.replaceFragmentAddToBackstack(this, f, R.id.content_frame, "ListAdsSyncFragment");
    }

    /**
     * Show Stats Fragment
     **/
    private void startStatsFragment() {
        ListAdsStatsFragment f;
        // we are going to show stats
        f = ListAdsStatsFragment.newInstance();
        UtilFragment.replaceFragmentAddToBackstack(this, f, R.id.content_frame, "ListManageSyncFragment");
    }

    /**
     * Sync Fragment
     **/
    private void startLoginFragment() {
        SyncFragment f = SyncFragment.newInstance();
        // This replace adds no back stack entry, so back does not return to the login screen.
        UtilFragment.replaceFragment(this, f, R.id.content_frame, "SyncFragment");
    }

    /**
     * Dashboard Bump Ads Fragment
     **/
    private void startBumpAdsFragment() {
        // update the main content by replacing fragments
        BumpAdsFragment f = BumpAdsFragment.newInstance();
        UtilFragment.replaceFragmentAddToBackstack(this, f, R.id.content_frame, "FragmentBumpAds");
    }

    /**
     * Dashboard Top Ads Fragment
     **/
    private void startTopAdsFragment() {
        // update the main content by replacing fragments
        TopAdsFragment f = TopAdsFragment.newInstance();
        UtilFragment.replaceFragmentAddToBackstack(this, f, R.id.content_frame, "FragmentTopAds");
    }

    /**
     * Leads Fragment
     **/
    private void startLeadsFragment(boolean update_leads) {
        // update the main content by replacing fragments
        LeadsFragment f = LeadsFragment.newInstance(update_leads);
        UtilFragment.replaceFragmentAddToBackstack(this, f, R.id.content_frame, "LeadsFragment");
    }

    // Option Buttons ------------------------------------------------------------------------------


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // toggle nav drawer on selecting action bar app icon/title
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null)
            mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        if (mDrawerToggle != null)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }


    private void setOnNetworkChange() {
        networkStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each delivery re-checks availability through Util instead of reading the intent
                // extras.
                if (Util.isNetworkAvailable(context)) {
                    online_offline.setText(R.string.online);
                    if (loaded)
                        Toast.makeText(getApplicationContext(), context.getString(R.string.online), Toast.LENGTH_SHORT).show();
                } else {
                    online_offline.setText(R.string.offline);
                    if (loaded)
                        Toast.makeText(getApplicationContext(), context.getString(R.string.offline), Toast.LENGTH_SHORT).show();
                }

                // After the first delivery following a registration, later changes also toast.
                if (!loaded)
                    loaded = true;
            }
        };
    }

    /**
     * Maps an item ID to its list row and checks the first row whose item has that ID; nothing
     * changes if no item matches.
     */
    public void setPosition(int menu_position) {
        for (int i = 0; i < navDrawerItems.size(); i++) {
            NavMenuItem item = navDrawerItems.get(i);
            if (item.getID() == menu_position) {
                mDrawerList.setItemChecked(i, true); //select the corresponding item in drawer list
                break;
            }
        }
    }

    /**
     * Same lookup as setPosition, but unchecks the matching row.
     */
    public void unsetPosition(int menu_position) {
        for (int i = 0; i < navDrawerItems.size(); i++) {
            NavMenuItem item = navDrawerItems.get(i);
            if (item.getID() == menu_position) {
                mDrawerList.setItemChecked(i, false); //unselect the corresponding item in drawer list
                break;
            }
        }
    }


    /**
     * Logout Confirmation
     */

    private void showLogoutConfirmation() {
        // Only the positive button logs out through Util; the negative one just dismisses the
        // dialog.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Util u = new Util();
                        u.logout(MainActivity.this);

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:

                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the dialog closes only through one of its two buttons.
        builder.setCancelable(false).setMessage(getString(R.string.logout_confirm)).setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener).show();
    }

}
