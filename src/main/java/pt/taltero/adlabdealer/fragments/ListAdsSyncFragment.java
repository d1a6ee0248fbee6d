/*
 * Lists the user's ads that are waiting to be synced, read from the local database through AdSql,
 * and shows an empty-state message and a link to create an ad when there are none. The action bar
 * title always shows the current count. The "sync all" menu item starts PublishAdsService, marks
 * every ad for sync in the database and reloads the list. A broadcast receiver is built once in
 * onCreate and is registered only between onResume and onPause. When it fires, updateAds reloads
 * userAds and redraws the list through the shared adapter.
 */
package pt.taltero.adlabdealer.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pt.taltero.adlabdealer.AdlabApplication;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.activities.MainActivity;
import pt.taltero.adlabdealer.activities.PaaActivity;
import pt.taltero.adlabdealer.adapters.AdsSyncAdapter;
import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.models.Ad;
import pt.taltero.adlabdealer.services.PublishAdsService;
import pt.taltero.adlabdealer.sqlite.AdSql;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.adlabdealer.utils.UtilActionBar;
import pt.taltero.lib.interfaces.ResumableFragment;
import pt.taltero.mvtracking.MVTrackingOLD.MVTracking;

public class ListAdsSyncFragment extends Fragment implements ResumableFragment {
    /**
     * Replaced by a new list on each reload rather than changed in place, so each reload also
     * hands the new list to the adapter through setAds.
     */
    ArrayList<Ad> userAds;
    AdsSyncAdapter adapter;
    TextView tv;
    ImageView iv;
    RelativeLayout rl;
    BroadcastReceiver adsChangeReceiver;
    /**
     * Keeps register and unregister paired, because Android throws IllegalArgumentException when a
     * receiver that is not registered gets unregistered.
     */
    Boolean receiverIsRegistered = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The receiver is created once per fragment instance, so onResume and onPause register and
        // unregister the same object.
        setAdsChangeReceiver();
    }

    public static ListAdsSyncFragment newInstance() {
        return new ListAdsSyncFragment();
    }

    /**
     * Builds a title such as "3 " followed by the ads_to_sync string when three ads are pending.
     * It does nothing while userAds is still null, before onCreateView has loaded the list.
     */
    private void setActionBarTitle() {
        if (userAds != null) {
            ActionBar actionBar = UtilActionBar.getActionBar(getActivity());
            actionBar.setTitle(userAds.size() + " " + getActivity().getString(R.string.ads_to_sync));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list_sync, container, false);

        Util.sendAnalytic((AdlabApplication)getActivity().getApplication(),"Ad Sync");
        MVTracking.getInstance(getActivity().getApplicationContext()).track_click(getActivity().getApplicationContext(), Config.getMVTrackingUrl(), 14);

        // The helper is opened only for the one query and closed straight after, the same pattern
        // used by the reload paths below.
        AdSql adHelper = new AdSql(getActivity());
        adHelper.open();
        userAds = adHelper.getUserAdsSync(0);
        adHelper.close();

        setActionBarTitle();

        ListView listview = (ListView)rootView.findViewById(R.id.listpaa);
        // The adapter also gets this fragment, along with the list it displays.
        adapter = new AdsSyncAdapter(getActivity(), userAds, this);
        listview.setAdapter(adapter);

        tv = (TextView) rootView.findViewById(R.id.empty_tv);
        iv = (ImageView)rootView.findViewById(R.id.empty_iv);
        rl = (RelativeLayout)rootView.findViewById(R.id.place_free_ad_link);
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), PaaActivity.class));
            }
        });
        // Only the empty case is handled here. With ads present, the empty-state views keep
        // whatever visibility the layout gives them.
        if (userAds.size() == 0)
            update_feedback_no_ads();

        return rootView;
    }

    @Override
    public void onResumeFragment() {
        MainActivity mainActivity = (MainActivity) getActivity();
        Util.setActionBarMain(mainActivity);
        mainActivity.setPosition(8);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu is cleared before inflating, so each prepare pass shows only the sync-all menu
        // and nothing stacks up from earlier passes.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.menu_sync_all, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.action_sync_all:
                // The service is started first. The local rows are then updated with setSyncAll
                // and reloaded, in the same steps as updateAds.
                getActivity().startService(new Intent(getActivity().getBaseContext(), PublishAdsService.class));

                AdSql adHelper = new AdSql(getActivity());
                adHelper.open();
                adHelper.setSyncAll();
                userAds = adHelper.getUserAdsSync(0);
                adHelper.close();

                adapter.setAds(userAds);
                update_feedback_no_ads();
                adapter.notifyDataSetChanged();
                consumed = true;
                break;

        }
        // Items not handled by the switch fall through to the default Fragment handling.
        if(!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    private void update_feedback_no_ads(){

        // The three empty-state views are always toggled together. The title is refreshed
        // afterwards so the count matches the new list.
        if (userAds.size()!=0) {
            tv.setVisibility(View.GONE);
            iv.setVisibility(View.GONE);
            rl.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.VISIBLE);
            iv.setVisibility(View.VISIBLE);
            rl.setVisibility(View.VISIBLE);
            tv.setText(getActivity().getString(R.string.no_ads_sync_yet));
        }

        setActionBarTitle();
    }

    private void setAdsChangeReceiver(){
        adsChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast that arrives before onCreateView has built the adapter is ignored.
                if (adapter!=null){
                    updateAds();
                }
            }
        };
    }

    @Override
    public void onResume() {
        // Registering here and unregistering in onPause means ad-update broadcasts are handled
        // only while the fragment is resumed.
        if (!receiverIsRegistered){
            getActivity().registerReceiver(adsChangeReceiver,
                    new IntentFilter("pt.taltero.adlabdealer.AD_UPDATE_ACTION"));
            receiverIsRegistered = true;
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (receiverIsRegistered){
            getActivity().unregisterReceiver(adsChangeReceiver);
            receiverIsRegistered = false;
        }
        super.onPause();
    }

    /**
     * Uses the same reload sequence as sync-all, without the setSyncAll step.
     */
    private void updateAds(){
        AdSql adHelper = new AdSql(getActivity());
        adHelper.open();
        userAds = adHelper.getUserAdsSync(0);
        adHelper.close();

        adapter.setAds(userAds);
        update_feedback_no_ads();
        adapter.notifyDataSetChanged();
    }
}
