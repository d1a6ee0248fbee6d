/*
 * Shows a screen for a user whose trial is not active yet, with one button whose action depends on
 * the status passed in the launching intent. In activate mode the button calls the activation
 * endpoint with the session cookie and, on a success reply, logs the user in with the user object
 * and password from the same intent. In upgrade mode it opens the upgrade link in whatever app
 * handles it. Each mode also records its own tracking click and analytics event when the screen is
 * created.
 */
package pt.taltero.adlabdealer.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.io.Serializable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import pt.taltero.adlabdealer.AdlabApplication;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.models.User;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.adlabdealer.utils.UtilActivity;
import pt.taltero.lib.util.Log;
import pt.taltero.lib.views.FontButton;
import pt.taltero.mvtracking.MVTrackingOLD.MVTracking;

/**
 * Activate trial user
 **/
public class ActivateTrialActivity extends Activity {
    private static final String TAG = "ActivateTrialActivity";

    /**
     * Intent extra keys read in onCreate; callers must use these same keys, and the status extra
     * should hold STATUS_ACTIVATE or STATUS_UPGRADE.
     */
    public static final String ARG_USER_STATUS = "status";
    public static final String ARG_USER_COOKIE = "cookie";
    public static final String ARG_USER_UPGRADE_URL = "upgrade_url";
    public static final String ARG_USER_OBJECT = "user";
    public static final String ARG_USER_PASSWORD = "password";
    public static final int STATUS_ACTIVATE = 2;
    public static final int STATUS_UPGRADE = 3;

    /**
     * Copied from the launching intent in onCreate and read later by the click handlers; the
     * cookie, URL and password are null when their extras are absent.
     */
    String cookie;
    String url;
    User user;
    String password;
    int status;

    /**
     * One client per activity instance, reused by every activation request.
     */
    private final OkHttpClient client = new OkHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_trial);

        // A missing status extra falls back to activate mode; any value other than
        // STATUS_ACTIVATE, not only STATUS_UPGRADE, later takes the upgrade path.
        status = getIntent().getIntExtra(ARG_USER_STATUS, STATUS_ACTIVATE);
        cookie = getIntent().getStringExtra(ARG_USER_COOKIE);
        url = getIntent().getStringExtra(ARG_USER_UPGRADE_URL);
        password = getIntent().getStringExtra(ARG_USER_PASSWORD);

        // The user stays null unless a serialized user was passed; it is only used after a
        // successful activation.
        Serializable obj = getIntent().getSerializableExtra(ARG_USER_OBJECT);
        if (obj != null)
            user = (User) obj;

        SharedPreferences shared_preferences = getSharedPreferences("pt.taltero.adlabdealer", Context.MODE_PRIVATE);
        // Defaults to an empty string when no trial length has been stored, so the placeholder is
        // then removed from the text rather than left visible.
        String trial_days = shared_preferences.getString("pt.taltero.adlabdealer.plan_free_trial_days", "");

        TextView tvText = (TextView) findViewById(R.id.tv_text);
        tvText.setText(getResources().getString(R.string.login_error_screen_text).replace("{TRIAL_DAYS}", trial_days));

        FontButton btnRegister = (FontButton) findViewById(R.id.btn_register);
        // Each branch sends its own tracking click id and analytics label, so activation and
        // upgrade views are counted apart.
        if (status == STATUS_ACTIVATE) {
            MVTracking.getInstance(getApplicationContext()).track_click(getApplicationContext(), Config.getMVTrackingUrl(), 41);
            Util.sendAnalytic((AdlabApplication) getApplication(), "Trial Activate");
            btnRegister.setText(R.string.activate);
        } else {
            MVTracking.getInstance(getApplicationContext()).track_click(getApplicationContext(), Config.getMVTrackingUrl(), 42);
            Util.sendAnalytic((AdlabApplication) getApplication(), "Trial Upgrade");
            btnRegister.setText(R.string.upgrade);
        }
        // Lowercases whichever label was just set, so the button text is lowercase in both modes.
        btnRegister.setText(btnRegister.getText().toString().toLowerCase());

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status is fixed in onCreate, so the button repeats the same action for the
                // life of the screen.
                if (status == STATUS_ACTIVATE) {
                    activate();
                } else {
                    upgrade();
                }
            }
        });
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed(); //close activity
            }
        });

    }


    private void activate() {
        // This local url is the activation endpoint built from the cookie and shadows the field,
        // which holds the upgrade link used by upgrade().
        String url = Config.getActivateTrialUrl(cookie);
        Log.i(TAG, "url: " + url);

        Request request = new Request.Builder()
                .url(url)
                .build();

        Call call = client.newCall(request);

        // enqueue runs the request off the main thread and calls back off it too, which is why
        // every message goes through toastOnMainThread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                UtilActivity.toastOnMainThread(ActivateTrialActivity.this, R.string.error_ocurred);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String json = response.body().string();
                    Log.i(TAG, "onResponse: " + json);
                    JSONObject result = new JSONObject(json);

                    // A reply without error_code counts as 0, which is success; only a positive
                    // code is an error, shown with the server's error_text or a generic message.
                    int errorCode = result.optInt("error_code", 0);
                    if (errorCode > 0) {
                        String msg = result.optString("error_text", getString(R.string.error_ocurred));
                        UtilActivity.toastOnMainThread(ActivateTrialActivity.this, msg);
                    } else {
                        AdlabApplication app = (AdlabApplication) getApplication();
                        // Login is handed to the application object with the credentials carried
                        // in from the intent.
                        app.loginUser(ActivateTrialActivity.this, user, password);
                    }

                } catch (JSONException ex) {
                    // A failure reading the body or parsing the JSON ends in the same error toast.
                    Log.e(TAG, "[onResponse] " + ex.getLocalizedMessage());
                    ex.printStackTrace();
                    UtilActivity.toastOnMainThread(ActivateTrialActivity.this, R.string.error_creating_biz);

                } catch (IOException ex) {
                    Log.e(TAG, "[onResponse] " + ex.getLocalizedMessage());
                    ex.printStackTrace();
                    UtilActivity.toastOnMainThread(ActivateTrialActivity.this, R.string.error_creating_biz);
                }

            }

        });
    }

    private void upgrade() {
        Intent myIntent;
        try {
            // Opens the upgrade URL in an external app; if no installed app can handle it,
            // startActivity throws ActivityNotFoundException, which is reported to Crashlytics and
            // shown as a long toast.
            myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(myIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_application_for_request, Toast.LENGTH_LONG).show();
            Crashlytics.logException(e);
            Log.e(TAG, "[upgrade] " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

}
