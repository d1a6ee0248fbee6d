package pt.taltero.adlabdealer.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import pt.taltero.adlabdealer.activities.MainActivity;
import pt.taltero.lib.util.Log;

/**
 * Yes/No dialog preference that logs the user out when the positive button is chosen.
 */
public class YesNoPreference extends DialogPreference {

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
            // The preference must be created with an Activity context, or this cast throws.
            Activity activity = (Activity) context;
            SharedPreferences sp = activity.getSharedPreferences("pt.taltero.adlabdealer", Context.MODE_PRIVATE);

            //reset username to logout
            sp.edit().putString("pt.taltero.adlabdealer.username", "").commit();

            // commit() above writes synchronously, so the empty username is stored before
            // MainActivity is opened.
            Intent intent = new Intent(context, MainActivity.class);
            //Clear the activities above MainActivity
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }
    }

}
