package pt.taltero.adlabdealer.utils;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

public class UtilActionBar {
    /**
     * Get Application actionbar using Activity context
     *
     * @param activity The activity if calling
     * @return the Actionbar of the activity
     */
    public static ActionBar getActionBar(Activity activity) {
        // The activity must be an AppCompatActivity or the cast throws ClassCastException. The
        // result is null when the activity has no action bar.
        AppCompatActivity abActivity = (AppCompatActivity) activity;
        return abActivity.getSupportActionBar();
    }

    /**
     * reset actionbar, hide home icon and show the up button
     *
     * @param actionBar the actionbar reference
     */
    public static void resetActionBarNavDrawer(FragmentActivity activity, ActionBar actionBar) {
        // Applies the main-fragment reset first, then overrides it: home icon hidden, up arrow
        // shown.
        resetActionBarNavDrawerMainFragment(activity, actionBar);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * reset actionbar, enable home icon
     *
     * @param actionBar the actionbar reference
     */
    public static void resetActionBarNavDrawerMainFragment(FragmentActivity activity, ActionBar actionBar) {
        // Empty title and null subtitle clear any text left by the previous screen.
        actionBar.setTitle("");
        actionBar.setSubtitle(null);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
    }
}
