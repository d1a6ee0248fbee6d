/*
 * Shows a data-sync screen that runs a list of sync tasks through ThreadPoolManager and animates a
 * progress bar with rotating status messages until the pool reports it is done. Each task is worth
 * 20 bar units. onExecuteUpdate jumps the bar to the finished step and raises a ceiling, and a
 * background ticker creeps the bar one unit at a time toward that ceiling, so current_progress,
 * max_progress and end are shared between threads. When the pool finishes, the screen switches to
 * the dashboard, may save the paa sync date, starts the lead and ad crons, and may sync paa cities
 * on a new thread. buildRunnableArray must run before the pool starts, because it decides whether
 * paa is due and builds the paa tasks that onExecuteFinish checks later.
 */
package pt.taltero.adlabdealer.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import pt.taltero.adlabdealer.AdlabApplication;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.SyncCron;
import pt.taltero.adlabdealer.activities.MainActivity;
import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.sync.SyncDashboardRunnable;
import pt.taltero.adlabdealer.sync.SyncPaaCatsRunnable;
import pt.taltero.adlabdealer.sync.SyncPaaCities;
import pt.taltero.adlabdealer.sync.SyncPaaGroupsAndFieldsRunnable;
import pt.taltero.adlabdealer.sync.SyncPaaSequenceRunnable;
import pt.taltero.adlabdealer.sync.SyncUserAdsRunnableNew;
import pt.taltero.adlabdealer.sync.SyncUserLeadsRunnable;
import pt.taltero.adlabdealer.sync.ThreadPoolManager;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.adlabdealer.utils.UtilActionBar;
import pt.taltero.lib.interfaces.ResumableFragment;
import pt.taltero.lib.util.Log;
import pt.taltero.lib.util.UtilFragment;
import pt.taltero.mvtracking.MVTrackingOLD.MVTracking;

public class SyncFragment2 extends Fragment implements ResumableFragment, ThreadPoolManager.IThreadPoolFinish {
    ProgressBar progress;
    TextView tv_feedback;

    ArrayList<String> progressbar_strings;
    private Handler mHandler;

    /**
     * Bar maximum, set to tasks × 20: 3 tasks (ads, leads, dashboard) give 60, and 6 with paa give
     * 120.
     */
    int total_progress=0;
    /**
     * Ceiling the ticker may reach before the next pool update; it stays 0 until the first update,
     * so the ticker idles until then.
     */
    int max_progress=0;
    int old_max_progress=0;
    AtomicInteger current_progress=new AtomicInteger(0);
    /**
     * Index into progressbar_strings; show_msg increments it before reading, so the first message
     * shown is at index 1, not 0.
     */
    int counter_msg_arr=0;
    /**
     * Read by the ticker thread and written in onExecuteFinish; volatile makes that write visible
     * to the loop.
     */
    volatile boolean end=false;
    /**
     * Cached result of isPaaToSync() taken when the tasks were built; onExecuteFinish relies on
     * this copy after the stored date has changed.
     */
    boolean isPaaToSync=false;
    // The paa tasks, set only when paa is due; onExecuteFinish reads whether one failed.
    SyncPaaCatsRunnable paaCatsSync;
    SyncPaaGroupsAndFieldsRunnable paaGroupsAndFieldsSync;
    SyncPaaSequenceRunnable paaSequenceSync;

    public static SyncFragment2 newInstance(){
        return new SyncFragment2();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.sendAnalytic((AdlabApplication) getActivity().getApplication(), "Data Sync");
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).deactivateDrawer();
        View rootView = inflater.inflate(R.layout.fragment_sync2, container, false);

        MVTracking.getInstance(getActivity().getApplicationContext()).track_click(getActivity().getApplicationContext(), Config.getMVTrackingUrl(), 3);
        progress=(ProgressBar) rootView.findViewById(R.id.progressBar2);
        tv_feedback=(TextView) rootView.findViewById(R.id.hold);

        ActionBar actionBar=UtilActionBar.getActionBar(getActivity());
        actionBar.hide();

        // Must run before build_strings, whose message list depends on the task count, and it also
        // sets isPaaToSync and the paa task fields.
        ArrayList<Runnable> myRunnables = buildRunnableArray();
        build_strings(myRunnables.size());
        total_progress = myRunnables.size();
        total_progress = total_progress * 20;

        progress.setMax(total_progress);

        // Passing this as the listener routes the pool's progress to onExecuteUpdate and its
        // completion to onExecuteFinish.
        ThreadPoolManager threadPoolManager = new ThreadPoolManager(myRunnables, this);
        threadPoolManager.executeAll();

        // Created in onCreateView, so posted show_msg calls run on this thread's looper; the
        // ticker first uses it only after its first 1200 ms sleep.
        mHandler = new Handler();
        // slowly advances the bar between thread pool updates, up to the next step's maximum
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The ticker stops once onExecuteFinish sets end, or once the bar reaches
                    // total_progress.
                    while (!end) {
                        Thread.sleep(1200);
                        // Example: after onExecuteUpdate(2), current is 40 and max is 60, so 20
                        // ticks (about 24 s) bring the bar to 60, where it waits for the next
                        // update.
                        if (current_progress.get() < max_progress) {
                            final int cp = current_progress.incrementAndGet();
                            progress.setProgress(cp);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    show_msg();
                                }
                            });
                        } else if (current_progress.get() == total_progress) {
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the ticker after printing the trace; the bar then moves
                    // only on pool updates.
                    e.printStackTrace();
                }
            }
        });
        thread.start();

        return rootView;
    }

    @Override
    public void onResumeFragment() {

    }


//    here starts all code necessary for data sync
//==========================================================================================
//        This method is executed when all threads in ThreadPool finish
    @Override
    public void onExecuteFinish() {
        // Set first so the ticker leaves its loop at its next wake-up.
        end = true;
        FragmentActivity fragmentActivity = getActivity();
        // getActivity() returns null once the fragment is detached; navigation, the date save and
        // both crons are then skipped.
        if(fragmentActivity!=null) {
            DashboardFragment dashboardFragment = DashboardFragment.newInstance();
            UtilFragment.replaceFragmentAddToBackstack(fragmentActivity, dashboardFragment, R.id.content_frame, "DashboardFragment");

            //save last paa sync date
            SharedPreferences prefs = fragmentActivity.getSharedPreferences("pt.taltero.adlabdealer", Context.MODE_PRIVATE);
            // This is checked again against the stored date. The date is written only when paa was
            // due and no paa reply failed, so the 7-day window restarts from this sync and a failed
            // reply is fetched again at the next one.
            if (isPaaToSync() && (paaCatsSync == null || !(paaCatsSync.failed || paaGroupsAndFieldsSync.failed || paaSequenceSync.failed))) {
                // Stored as text and read back by Util.stringToDate in isPaaToSync, so both must
                // use the same format.
                String date_in_string = Util.dateToString(new Date());
                // commit() writes synchronously before the crons start.
                prefs.edit().putString("pt.taltero.adlabdealer.paalastsyncdate", date_in_string).commit();
            }

            //Lets start leads sync Cron
            String user_cookie = prefs.getString("pt.taltero.adlabdealer.cookie", "");
            // An empty string reaches the crons when no cookie was saved.
            SyncCron.getInstance().leads_cron(user_cookie, getActivity().getApplicationContext());

            //Lets start ads sync Cron
            SyncCron.getInstance().ads_cron(user_cookie, getActivity().getApplicationContext());
        }

        //sync paa cities in the background, if paa was synced
        Activity activity = getActivity();
        if(activity!=null) {
            // Uses the cached field, not isPaaToSync(): if the date was just written, the method
            // would now return false and skip the cities sync.
            if (isPaaToSync) {
                SyncPaaCities sp = new SyncPaaCities(activity);
                Thread myt=new Thread(sp);
                myt.start();
            }
        }


    }

//        this method is executed on each progress update from ThreadPool
    @Override
    public void onExecuteUpdate(int prog) {
        // Each finished task also advances the status message by one.
        show_msg();
        Log.i("counter prog: " + prog);
        old_max_progress = max_progress;
        // Example: prog 1 puts the bar at 20 and lets the ticker climb to 40.
        max_progress = (prog + 1)*20;
        current_progress.set(prog*20);
        progress.setProgress(prog*20);
    }

//    This method returns an array of runnables, to be executed in parallel for data sync
    private ArrayList<Runnable> buildRunnableArray() {
        Activity activity = getActivity();
        // Falls back to an empty string when no cookie is stored; the ads, leads and dashboard
        // tasks receive it as is.
        String user_cookie = activity.getSharedPreferences("pt.taltero.adlabdealer", Context.MODE_PRIVATE).getString("pt.taltero.adlabdealer.cookie", "");
        ArrayList<Runnable> ret = new ArrayList<Runnable>();
        ret.add(new SyncUserAdsRunnableNew(activity, user_cookie));

        // Evaluated once here; the paa tasks and the message count both depend on this answer.
        isPaaToSync= isPaaToSync();
        if (isPaaToSync) {
            paaCatsSync = new SyncPaaCatsRunnable(activity);
            // The three paa tasks are added together, so paaGroupsAndFieldsSync and
            // paaSequenceSync are non-null whenever paaCatsSync is.
            ret.add(paaCatsSync);
            paaGroupsAndFieldsSync = new SyncPaaGroupsAndFieldsRunnable(activity);
            ret.add(paaGroupsAndFieldsSync);
            paaSequenceSync = new SyncPaaSequenceRunnable(activity);
            ret.add(paaSequenceSync);
        }

        ret.add(new SyncUserLeadsRunnable(activity, user_cookie));

        // The task list is ads, optionally the three paa tasks, then leads and dashboard, giving 3
        // or 6 tasks.
        ret.add(new SyncDashboardRunnable(activity, user_cookie));

        return ret;
    }

//    this method returns true if paa should be synced: either it was never synced, or at least 7 days passed since the last paa sync.
    private boolean isPaaToSync() {
        // With no saved date, paa is treated as due.
        boolean needsSync=true;
        String last_paa_date=getActivity().getSharedPreferences("pt.taltero.adlabdealer", Context.MODE_PRIVATE).getString("pt.taltero.adlabdealer.paalastsyncdate", "");
        if(!last_paa_date.equals("")){
            Date now=new Date();
            Date l_paa_date=Util.stringToDate(last_paa_date);
            // Integer division truncates to whole days: 6 days 23 hours counts as 6, which is
            // still under 7, so no sync.
            int timePassed=(int)((now.getTime()-l_paa_date.getTime())/(1000 * 60 * 60 * 24) );
            if(timePassed <7){
                needsSync=false;
            }
        }
        return needsSync;
    }




//=========================================================================================




    private void build_strings(int n_tasks){
        // Replaced on every call, so messages never pile up across views.
        progressbar_strings=new ArrayList<String>();
        Context c=getActivity();
        progressbar_strings.add(c.getString(R.string.connecting_to_server)); progressbar_strings.add(c.getString(R.string.connection_achieved)); progressbar_strings.add(c.getString(R.string.filter_prefs));

        progressbar_strings.add(c.getString(R.string.sec_connection)); progressbar_strings.add(c.getString(R.string.map_info)); progressbar_strings.add(c.getString(R.string.prof_located)); progressbar_strings.add(c.getString(R.string.fetch_profile)); progressbar_strings.add(c.getString(R.string.stable_data)); progressbar_strings.add(c.getString(R.string.download_ads)); progressbar_strings.add(c.getString(R.string.download_ads));
        progressbar_strings.add(c.getString(R.string.download_ads)); progressbar_strings.add(c.getString(R.string.download_ads)); progressbar_strings.add(c.getString(R.string.request_data)); progressbar_strings.add(c.getString(R.string.nav_ads));
        progressbar_strings.add(c.getString(R.string.pos_ads)); progressbar_strings.add(c.getString(R.string.requesting_data)); progressbar_strings.add(c.getString(R.string.count_views));
        progressbar_strings.add(c.getString(R.string.count_views)); progressbar_strings.add(c.getString(R.string.cache_img)); progressbar_strings.add(c.getString(R.string.cache_img));

        // Only a 6-task list (with paa) exceeds 4, because without paa there are 3; this block
        // adds 28 messages, giving 53 in all instead of 25.
        if (n_tasks>4) { //if paa sync is included...
            progressbar_strings.add(c.getString(R.string.get_makes)); progressbar_strings.add(c.getString(R.string.get_makes));
            progressbar_strings.add(c.getString(R.string.get_makes));
            progressbar_strings.add(c.getString(R.string.get_makes));
            progressbar_strings.add(c.getString(R.string.get_makes));
            progressbar_strings.add(c.getString(R.string.boat_cats));
            progressbar_strings.add(c.getString(R.string.boat_cats));
            progressbar_strings.add(c.getString(R.string.boat_cats));
            progressbar_strings.add(c.getString(R.string.remember_prefs));
            progressbar_strings.add(c.getString(R.string.remember_prefs));
            progressbar_strings.add(c.getString(R.string.analysing_stats));
            progressbar_strings.add(c.getString(R.string.analysing_stats));
            progressbar_strings.add(c.getString(R.string.insp_figures));
            progressbar_strings.add(c.getString(R.string.insp_figures));
            progressbar_strings.add(c.getString(R.string.drawing_graphs));
            progressbar_strings.add(c.getString(R.string.list_b_makes));
            progressbar_strings.add(c.getString(R.string.list_b_makes));
            progressbar_strings.add(c.getString(R.string.list_b_makes));
            progressbar_strings.add(c.getString(R.string.req_data)); progressbar_strings.add(c.getString(R.string.req_data)); progressbar_strings.add(c.getString(R.string.data_received));
            progressbar_strings.add(c.getString(R.string.gam_boost)); progressbar_strings.add(c.getString(R.string.opt_boost)); progressbar_strings.add(c.getString(R.string.up_ranks));
            progressbar_strings.add(c.getString(R.string.up_ranks));
            progressbar_strings.add(c.getString(R.string.ranks_updated));
            progressbar_strings.add(c.getString(R.string.ref_s_queue));
            progressbar_strings.add(c.getString(R.string.ref_s_queue));
        }
        progressbar_strings.add(c.getString(R.string.eval_stats)); progressbar_strings.add(c.getString(R.string.track_leads));
        progressbar_strings.add(c.getString(R.string.fetch_leads)); progressbar_strings.add(c.getString(R.string.l_dashboard)); progressbar_strings.add(c.getString(R.string.cache_img));

    }

    private void show_msg(){
        counter_msg_arr++;
        // Once the counter runs past the last index, the final message stays on screen for any
        // further ticks or updates.
        if(counter_msg_arr<progressbar_strings.size()) {
            tv_feedback.setText(progressbar_strings.get(counter_msg_arr));
        } else {
             tv_feedback.setText(progressbar_strings.get(progressbar_strings.size()-1));
        }
    }



}
