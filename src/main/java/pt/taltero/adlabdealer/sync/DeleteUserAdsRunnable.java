/*
 * Deletes one locally stored ad by its internal id, opening an AdSql handle for this single call
 * and closing it afterwards.
 */
package pt.taltero.adlabdealer.sync;

import android.app.Activity;

import pt.taltero.adlabdealer.sqlite.AdSql;
import pt.taltero.lib.util.Log;

public class DeleteUserAdsRunnable implements Runnable {

    Activity activity;
    int internal_ad_id;

    public DeleteUserAdsRunnable(Activity activity, int internal_ad_id) {
        this.activity = activity;
        this.internal_ad_id = internal_ad_id;

    }

    @Override
    public void run() {
        Log.i("delete ad");

        // The activity is used only to build AdSql.
        AdSql asql = new AdSql(activity);
        asql.open();
        asql.delete_ad(internal_ad_id);
        asql.close();

        Log.i("end delete ad");
    }

}
