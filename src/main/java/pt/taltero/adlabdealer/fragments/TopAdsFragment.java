/*
 * Lists the signed-in user's ads with a switch on each row that turns its top-ad status on or off,
 * and shows a credit count above the list. Creating the view starts a download over OkHttp that
 * uses a cookie from the app's private preferences. The response sets the credits field and the ad
 * list, then a finished event on EventBus redraws the rows, the credit text and the empty-state
 * views. Flipping a switch marks that row as waiting and sends an update request. Its result posts
 * a change event that clears the mark and redraws the row. Row positions key the waiting map that
 * binding and these callbacks share.
 */
package pt.taltero.adlabdealer.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import pt.taltero.adlabdealer.AdlabApplication;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.activities.MainActivity;
import pt.taltero.adlabdealer.activities.PaaActivity;
import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.events.EventTopAdChange;
import pt.taltero.adlabdealer.events.EventUserTopAdsFinished;
import pt.taltero.adlabdealer.models.Ad;
import pt.taltero.adlabdealer.parser.AdParser;
import pt.taltero.adlabdealer.sqlite.AdSql;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.adlabdealer.utils.UtilActionBar;
import pt.taltero.adlabdealer.utils.UtilActivity;
import pt.taltero.lib.interfaces.ResumableFragment;
import pt.taltero.lib.util.Log;
import pt.taltero.lib.util.views.ViewInitializer;
import pt.taltero.mvtracking.MVTrackingOLD.MVTracking;

public class TopAdsFragment extends Fragment implements ResumableFragment {
    private static final String TAG = "TopAdsFragment";

    RecyclerView lvAds;
    TopAdsAdapter mAdapter;
    ImageView iv;
    TextView tv;
    RelativeLayout rl;
    TextView tvCredits;
    /**
     * Source of every row the adapter binds. The download callback replaces it with a new list on
     * the main thread, so it is never null after onCreate.
     */
    ArrayList<Ad> userAds;
    AdSql adHelper;
    /**
     * Taken from the max-leads preference, and 10 when the preference is missing or empty.
     */
    int page = 0;

    /**
     * Written by both response callbacks on OkHttp threads, and read on the main thread when the
     * credit text is built.
     */
    int credits = 0;


    /**
     * Sets whether the refresh menu item is enabled each time the menu is prepared. It starts
     * true.
     */
    boolean button_active_flag = true;
    //HTTP Client connections
    private final OkHttpClient client = new OkHttpClient();

    /**
     * Row position to whether an update request for that row is still pending. After each download
     * it holds a false entry for every position, and each row bind reads it for its own position.
     */
    private HashMap<Integer, Boolean> waiting = new HashMap<>();

    public static TopAdsFragment newInstance() {
        return new TopAdsFragment();
    }

    public TopAdsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed so the menu callbacks below run for this fragment.
        this.setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // With an empty list the adapter reports zero rows until the first download finishes.
        userAds = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_top_ads, container, false);

        Util.sendAnalytic((AdlabApplication)getActivity().getApplication(), "Top Ads");

        MVTracking.getInstance(getActivity().getApplicationContext()).track_click(getActivity().getApplicationContext(), Config.getMVTrackingUrl(), 60);

        iv = (ImageView)rootView.findViewById(R.id.empty_iv);
        tv = (TextView) rootView.findViewById(R.id.empty_tv);
        rl = (RelativeLayout) rootView.findViewById(R.id.place_free_ad_link);
        // The empty-state link opens the ad-placing screen.
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), PaaActivity.class));
            }
        });

        tvCredits = (TextView) rootView.findViewById(R.id.tv_credits);
        // The credit text stays blank until the first finished or change event fills it in.
        tvCredits.setText("");

        // Runs after the view lookups because the download's events use iv, tv, rl and tvCredits.
        initializeStuff(rootView);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are delivered only between onStart and onStop. An event posted while stopped
        // never reaches this fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventTopAdChange event) {
        Log.i(TAG, "[onEventMainThread] EventTopAdChange");

        int position = event.getPosition();
        waiting.put(position, false);
        mAdapter.notifyItemChanged(position);

        String creditsString;
        // With credits 1 the singular string is used. With 0 or 3 the plural one is used, and
        // {CREDITS} becomes "0" or "3".
        if (credits == 1) creditsString = getResources().getString(R.string.total_credits_one);
        else creditsString = getResources().getString(R.string.total_credits_other);
        creditsString = creditsString.replace("{CREDITS}", "" + credits);
        tvCredits.setText(creditsString);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventUserTopAdsFinished event) {
        Log.i(TAG, "[onEventMainThread] EventTopAdChange");

        String creditsString;
        if (credits == 1) creditsString = getResources().getString(R.string.total_credits_one);
        else creditsString = getResources().getString(R.string.total_credits_other);
        creditsString = creditsString.replace("{CREDITS}", "" + credits);
        tvCredits.setText(creditsString);

        mAdapter.notifyDataSetChanged();
        updateAdsStatus();
    }

    /**
     * Sets the action bar title, builds the adapter and list, reads the page preference, then
     * starts the download.
     */
    private void initializeStuff(View rootView) {
        ActionBar actionBar = UtilActionBar.getActionBar(getActivity());
        actionBar.setTitle(getActivity().getString(R.string.navtopads));
        adHelper = new AdSql(getActivity());

        mAdapter = new TopAdsAdapter(getActivity(), R.layout.row_top_ads);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        lvAds = (RecyclerView) rootView.findViewById(R.id.lv_top_ads);
        lvAds.setLayoutManager(layoutManager);
        lvAds.setAdapter(mAdapter);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String max_page = preferences.getString(getActivity().getString(R.string.max_leads_key),"10");
        if("".equals(max_page))
            max_page = "10";
        // Example: a stored "" becomes "10", so page is 10. A non-numeric value makes parseInt
        // throw NumberFormatException here.
        page = Integer.parseInt(max_page);
        Log.i("Page: "+page);

        setStuff();
    }

    /**
     * The empty-state image, text and link are visible only when the list has no ads, and hidden
     * otherwise.
     */
    private void updateAdsStatus() {
        if (userAds.size() == 0) {
            iv.setVisibility(View.VISIBLE);
            tv.setVisibility(View.VISIBLE);
            rl.setVisibility(View.VISIBLE);
        } else {
            iv.setVisibility(View.GONE);
            tv.setVisibility(View.GONE);
            rl.setVisibility(View.GONE);
        }
    }

    private void setStuff() {
        downloadAds();
    }

    private void downloadAds() {
        // The AsyncTask only enqueues the call. The request and its callbacks run on OkHttp's own
        // threads, so UI feedback goes through the main thread and EventBus. The activity is kept
        // here, as the fragment may be detached before they run.
        final Activity activity = getActivity();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The cookie falls back to "" when none is stored, and is passed to the URL
                // builder.
                String cookie = activity.getSharedPreferences("pt.taltero.adlabdealer", Context.MODE_PRIVATE).getString("pt.taltero.adlabdealer.cookie", "");
                String url = Config.getUserTopAds(cookie);
                Log.i(TAG, "[downloadAds] url: " + url);
                Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .build();
                // Uses the fragment's shared client. updateAd builds its own client for each
                // request.
                Call call = client.newCall(request);

                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A network failure only shows a toast. The list, the waiting map and the
                        // credit text keep their old values, and no finished event is posted.
                        UtilActivity.toastOnMainThread(activity, R.string.error_ocurred);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The list starts empty. If the body is not valid JSON, no ads remain and
                        // the finished event shows the empty state.
                        ArrayList<Ad> ads = new ArrayList<>();
                        try {
                            String json = response.body().string();
                            Log.i(TAG, "[onResponse] JSON: " + json);
                            JSONObject result = new JSONObject(json);
                            JSONObject data = result.optJSONObject("data");
                            if (data != null) {
                                // Credits change only when the response has a data object.
                                // Otherwise the previous value stays.
                                credits = data.optInt("Credits", 0);
                                // The whole response is passed to the parser, not just the data
                                // object.
                                ads = AdParser.parseUserTopAds(result);
                            }
                            if (ads.size() == 0) {
                            }
                        } catch (JSONException ex) {
                            Log.e(TAG, "[onResponse] " + ex.getLocalizedMessage(), ex);
                            UtilActivity.toastOnMainThread(activity, R.string.error_ocurred);
                        } catch (IOException ex) {
                            Log.e(TAG, "[onResponse] " + ex.getLocalizedMessage(), ex);
                            UtilActivity.toastOnMainThread(activity, R.string.error_ocurred);
                        }
                        // The anonymous Runnable can only capture a final variable, and ads may be
                        // reassigned above.
                        final ArrayList<Ad> newAds = ads;
                        // The field that the adapter reads and the waiting map are replaced on the
                        // main thread, where the rows are bound.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                userAds = newAds;
                                waiting.clear();
                                for (int i = 0; i < userAds.size(); i++) {
                                    waiting.put(i, false);
                                }
                                // Posted on the main thread, so the MAIN subscriber runs right
                                // away if the fragment is started.
                                EventBus.getDefault().post(new EventUserTopAdsFinished());
                            }
                        });
                    }
                });
                return null;
            }
        }.execute();
    }

    @Override
    public void onResumeFragment() {
        MainActivity mainActivity = ((MainActivity)getActivity());
        mainActivity.setPosition(5);
        Util.setActionBarMain(mainActivity);
    }

    @Override public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Clearing first leaves only the refresh item in the menu, whatever the activity inflated
        // before.
        menu.clear();

        getActivity().getMenuInflater().inflate(R.menu.actionbar_refresh, menu);
        menu.findItem(R.id.action_refresh).setEnabled(button_active_flag);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)  {
        if(item.getItemId() == R.id.action_refresh) {
            // With a network connection the list is downloaded again and the click is consumed.
            // Without one, a toast shows and the item goes on to the default handling.
            if(Util.isNetworkAvailable(getActivity())){
                downloadAds();
                return true;
            }else{
                Toast.makeText(getActivity(), getActivity().getString(R.string.no_net_activate), Toast.LENGTH_SHORT).show();
            }

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An inner class, so it reads userAds, waiting and credits straight from the fragment. It
     * sends its update requests through updateAd.
     */
    class TopAdsAdapter extends RecyclerView.Adapter<TopAdsAdapter.ViewHolder> {
        private static final String TAG = "TopAdsAdapter";
        Activity activity;
        LayoutInflater mInflater;

        class ViewHolder extends RecyclerView.ViewHolder {
            private View mItemView;

            private ImageView ivAdPhoto;

            private TextView tvAdTitle;

            private TextView tvAdPrice;

            private TextView tvTop;
            private SwitchCompat swTop;
            private RelativeLayout rlWait;


            public ViewHolder(final View itemView, int viewType) {
                super(itemView);
                mItemView = itemView;
            }
        }

        public TopAdsAdapter(Activity activity, int rowLayout) {
            this.activity = activity;
            mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row uses the row_top_ads layout, whatever the viewType.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_top_ads, parent, false);
            // Child views are found once here and cached on the holder. This keeps binding free of
            // lookups.
            ViewInitializer vInit = new ViewInitializer(v);
            ViewHolder vh = new ViewHolder(v, viewType);
            vh.rlWait = (RelativeLayout) vInit.get(R.id.rl_wait);
            vh.ivAdPhoto = (ImageView) vInit.get(R.id.iv_ad_photo);
            vh.tvAdTitle = (TextView) vInit.get(R.id.tv_ad_title);
            vh.tvAdPrice = (TextView) vInit.get(R.id.tv_ad_price);
            vh.tvTop = (TextView) vInit.get(R.id.tv_top);
            vh.swTop = (SwitchCompat) vInit.get(R.id.sw_top);
            return vh;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // The position indexes userAds directly, so it must be below getItemCount.
            final Ad ad = userAds.get(position);
            Util.load_ad_image_into_view(activity, holder.ivAdPhoto, ad.getPhoto());
            holder.tvAdTitle.setText(ad.getFormattedTitle(activity));
            holder.tvAdPrice.setText(ad.getFormattedPrice(activity));

            // An ad whose top status is included shows a label in place of the switch, and the
            // user cannot toggle it.
            if (ad.isTopAdIncluded()) {
                holder.tvTop.setText(R.string.included);
                holder.tvTop.setVisibility(View.VISIBLE);
                holder.swTop.setVisibility(View.GONE);
            } else {
                // The listener is detached before setChecked. Otherwise a recycled switch taking
                // the stored state would fire a new update request.
                holder.swTop.setOnCheckedChangeListener(null);
                holder.swTop.setChecked(ad.isTopAd());
                holder.swTop.setOnCheckedChangeListener(checkedChangeListener);
                // The tag carries this row's position to the shared listener, because one listener
                // instance serves all rows.
                holder.swTop.setTag(position);
                holder.tvTop.setVisibility(View.GONE);
                holder.swTop.setVisibility(View.VISIBLE);
            }

            // While the row waits, its switch is disabled and the overlay shown, so no second
            // request can start for that row until the change event clears the flag.
            boolean isWaiting = waiting.get(position);
            if (isWaiting) {
                holder.swTop.setEnabled(false);
                holder.rlWait.setVisibility(View.VISIBLE);
            } else {
                holder.swTop.setEnabled(true);
                holder.rlWait.setVisibility(View.GONE);
            }
        }

        /**
         * Shared by all switches. It reads the row from the tag set in onBindViewHolder.
         */
        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                int position = (int) compoundButton.getTag();
                Ad ad = userAds.get(position);
                // The included case is skipped. Those rows hide their switch anyway.
                if (!ad.isTopAdIncluded()) {
                    waiting.put(position, true);
                    notifyItemChanged(position);
                    // The requested state is the inverse of the stored ad state, not the switch
                    // value isChecked. The stored state only changes after the server confirms the
                    // update.
                    updateAd(position, ad, !ad.isTopAd());
                    Log.d(TAG, "onClick: " + position);
                }
            }
        };

        @Override
        public int getItemCount() {
            return TopAdsFragment.this.userAds.size();
        }

        /**
         * Requests the given top-ad state for one ad and posts a change event for its position
         * once the request ends in any way.
         */
        private void updateAd(final int position, final Ad ad, final boolean isTopAd) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    final OkHttpClient client = new OkHttpClient();
                    String cookie = activity.getSharedPreferences("pt.taltero.adlabdealer", Context.MODE_PRIVATE).getString("pt.taltero.adlabdealer.cookie", "");
                    // The URL carries the cookie, the ad id and the requested state.
                    String url = Config.getUpdateUserTopAd(cookie, ad.getId(), isTopAd);
                    Log.i(TAG, "[downloadAds] url: " + url);
                    Request request = new Request.Builder()
                            .url(url)
                            .get()
                            .build();
                    Call call = client.newCall(request);

                    call.enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            UtilActivity.toastOnMainThread(TopAdsAdapter.this.activity, R.string.error_ocurred);
                            // Posting here still clears the waiting flag. The ad was not changed,
                            // so the rebind puts the switch back to the stored state.
                            EventBus.getDefault().post(new EventTopAdChange(position));
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String json = response.body().string();
                            Log.i(TAG, "[onResponse] JSON: " + json);
                            try {
                                JSONObject result = new JSONObject(json);
                                JSONObject data = result.optJSONObject("data");

                                // getInt throws when error_code is absent. That skips the state
                                // and credit updates, but the change event below is still posted.
                                int errorCode = result.getInt("error_code");
                                if (errorCode != 0) {
                                    // On a non-zero code the server's error_text is shown and the
                                    // ad keeps its old state, so the rebind resets the switch.
                                    String errorMsg = result.getString("error_text");
                                    UtilActivity.toastOnMainThread(TopAdsAdapter.this.activity, errorMsg);
                                } else {
                                    ad.setTopAd(isTopAd);
                                }

                                if (data != null) {
                                    // Credits are updated whether or not the change was accepted,
                                    // as long as data is present.
                                    credits = data.optInt("Credits", 0);
                                }

                            } catch (JSONException ex) {
                                Log.e(TAG, "[onResponse] " + ex.getLocalizedMessage(), ex);
                            }
                            // Posted from an OkHttp thread. The MAIN thread mode moves the handler
                            // onto the main thread, where the row is redrawn.
                            EventBus.getDefault().post(new EventTopAdChange(position));

                        }
                    });
                    return null;
                }
            }.execute();
        }
    }
}
