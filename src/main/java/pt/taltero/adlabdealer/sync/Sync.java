/*
 * Runs the full data sync. It builds six tasks, shows an indeterminate progress dialog and hands
 * the tasks to a ThreadPoolManager, with this object as its IThreadPoolFinish listener.
 * onExecuteUpdate only logs progress. onExecuteFinish dismisses the dialog and starts the city
 * sync on its own thread.
 */
package pt.taltero.adlabdealer.sync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import java.util.ArrayList;

import pt.taltero.lib.util.Log;

public class Sync implements ThreadPoolManager.IThreadPoolFinish {
    ProgressDialog progressdialog;
    Activity activity;

    public Sync(Activity activity) {
        this.activity = activity;
    }

    public void sync() {

        // The dialog field is set before executeAll, so the finish callback can find and dismiss
        // it.
        ThreadPoolManager poolManager = new ThreadPoolManager(
                this.buildRunnableArray(), this);
        this.progressdialog = ProgressDialog.show(
                this.activity, "Synchronizing",
                "Synchronizing your ads...", true);
        poolManager.executeAll();

    }

    private ArrayList<Runnable> buildRunnableArray() {
        ArrayList<Runnable> ret = new ArrayList<Runnable>();

        // The cookie is read once and shared by the ad, lead and dashboard tasks; an empty string
        // is passed when none is stored.
        String user_cookie = activity.getSharedPreferences("pt.taltero.adlabdealer",
                Context.MODE_PRIVATE).getString("pt.taltero.adlabdealer.cookie", "");

        ret.add(new SyncUserAdsRunnableNew(this.activity, user_cookie));

        ret.add(new SyncPaaCatsRunnable(this.activity));

        ret.add(new SyncPaaSequenceRunnable(this.activity));

        ret.add(new SyncPaaGroupsAndFieldsRunnable(this.activity));

        ret.add(new SyncUserLeadsRunnable(this.activity, user_cookie));

        ret.add(new SyncDashboardRunnable(this.activity, user_cookie));
        return ret;
    }

    @Override
    public void onExecuteFinish() {

        if (this.progressdialog != null) {

            this.progressdialog.dismiss();
        }
        // The forms task deleted every PAACombo row, cities included.
        new Thread(new SyncPaaCities(this.activity)).start();
    }

    @Override
    public void onExecuteUpdate(int i) {
        Log.i("status: " + i);
    }

}
