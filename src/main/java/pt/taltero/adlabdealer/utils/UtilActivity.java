/*
 * Groups Activity helpers for posting toasts to the UI thread, starting an Activity as the root of
 * a fresh task, and opening a URL in an external app, with a toast and crash log when no app
 * handles it.
 */
package pt.taltero.adlabdealer.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import pt.taltero.adlabdealer.R;
import pt.taltero.lib.util.Log;

public class UtilActivity {

    private final static String TAG = UtilActivity.class.getSimpleName();

    public static void toastOnMainThread(final Activity activity, final int messageID) {
        toastOnMainThread(activity, activity.getResources().getString(messageID));
    }

    /**
     * runOnUiThread runs the Runnable at once on the UI thread and posts it otherwise, so this can
     * be called from background threads.
     */
    public static void toastOnMainThread(final Activity activity, final String msg) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Starts an intent clearing the current stack
     *
     * @param cls  Class to navigate
     */
    public static void startIntentAndClearFlag(Context packageContext, Class<?> cls){
        final Intent intent = new Intent(packageContext.getApplicationContext(), cls);

        // CLEAR_TASK only takes effect together with NEW_TASK. The pair finishes every activity in
        // the target task before cls starts, and NO_ANIMATION skips the transition.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        packageContext.startActivity(intent);
    }

    /**
     * Opens the url in an external activity
     *
     * @param context context
     * @param url     url to open
     */
    public static void startActivityURL(Context context, String url){
        try{
            Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(url));
            context.startActivity(myIntent);
        } catch (ActivityNotFoundException e){
            // Reached when no installed app handles ACTION_VIEW for this URL; the user is told,
            // and the exception is logged rather than rethrown.
            Toast.makeText(context.getApplicationContext(),
                    R.string.no_application_for_request, Toast.LENGTH_LONG)
                    .show();

            Crashlytics.logException(e);

            Log.e(TAG, "[upgrade] " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }
}
