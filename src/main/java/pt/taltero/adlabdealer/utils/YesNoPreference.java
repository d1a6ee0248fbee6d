/*
 * A settings entry that shows a yes/no dialog and logs the user out when the dialog closes with
 * the positive button.
 */
package pt.taltero.adlabdealer.utils;

import android.app.Activity;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import pt.taltero.lib.util.Log;

public class YesNoPreference extends DialogPreference {

    /**
     * The constructor's context, kept for the cast to Activity at logout, so this preference must
     * be inflated from an Activity or that cast throws.
     */
    private Context context;

    public YesNoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;

    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            Log.i("logout ok");
            Activity activity = (Activity) context;
            // The same log out as the drawer's: session, local data, timers and push registration.
            new Util().logout(activity);
        }
    }

}
