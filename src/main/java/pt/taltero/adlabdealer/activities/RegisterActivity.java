/*
 * Shows a registration form whose intro text includes the stored free-trial day count, checks four
 * fields locally, and posts them as a form to the register URL from Config. The reply arrives in
 * an OkHttp callback on a background thread, so every message from there goes through
 * UtilActivity.toastOnMainThread instead of touching views. A positive error_code shows the
 * server's error_text. Otherwise the JSON is parsed into a User and handed, with the typed
 * password, to the application's loginUser. The "already registered" row opens MainActivity with
 * the back stack cleared.
 */
package pt.taltero.adlabdealer.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import pt.taltero.adlabdealer.AdlabApplication;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.models.User;
import pt.taltero.adlabdealer.parser.LoginParser;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.adlabdealer.utils.UtilActivity;
import pt.taltero.lib.util.Log;
import pt.taltero.lib.util.UtilString;
import pt.taltero.lib.views.FontButton;
import pt.taltero.lib.views.FontEditText;
import pt.taltero.mvlib.util.ActivityUtil;
import pt.taltero.mvtracking.MVTrackingOLD.MVTracking;

public class RegisterActivity extends Activity {

  FontButton btnRegister;

  FontEditText etName;
  FontEditText etEmail;
  FontEditText etPassword;
  FontEditText etBizName;

  Drawable icWarning;

  private static final String TAG = "RegisterActivity";

  /**
   * One client per activity instance; each valid submission creates a new Call on it.
   */
  private final OkHttpClient client = new OkHttpClient();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_register);

    MVTracking.getInstance(getApplicationContext()).track_click(getApplicationContext(), Config.getMVTrackingUrl(),
        40);

    //Analytics
    Util.sendAnalytic(((AdlabApplication) getApplication()), "Register");

    //Set intro to show number of trial days
    SharedPreferences prefs = getSharedPreferences("pt.taltero.adlabdealer", Context.MODE_PRIVATE);
    // If this preference was never stored, the default applies and the placeholder below is
    // replaced with an empty string.
    String trialDays = prefs.getString("pt.taltero.adlabdealer.plan_free_trial_days", "");
    TextView tvIntro = (TextView) findViewById(R.id.tv_text);
    String originalText = getResources().getString(R.string.register_intro_1);
    // For example, a stored value of "14" turns "{TRIAL_DAYS}" in the resource text into "14"; an
    // absent placeholder leaves the text unchanged.
    originalText = originalText.replace("{TRIAL_DAYS}", trialDays);
    tvIntro.setText(originalText);

    etName = (FontEditText) findViewById(R.id.et_name);
    etBizName = (FontEditText) findViewById(R.id.et_biz_name);
    etEmail = (FontEditText) findViewById(R.id.et_email);
    etPassword = (FontEditText) findViewById(R.id.et_password);

    btnRegister = (FontButton) findViewById(R.id.btn_register);
    // The label is lowercased at runtime using the default locale, so "REGISTER" is shown as
    // "register".
    String sText = btnRegister.getText().toString().toLowerCase();
    btnRegister.setText(sText);
    btnRegister.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        submitForm();
      }
    });

    findViewById(R.id.ll_already_registered).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // finish() follows so this screen is closed even though the helper already clears the back
        // stack.
        ActivityUtil.startActivityAndClearBackStack(RegisterActivity.this, MainActivity.class);
        RegisterActivity.this.finish();
      }
    });
  }

  /**
   * Runs every check rather than stopping at the first failure, so each bad field gets its own
   * error marker. Each failure calls requestFocus, so focus ends on the last failing field in
   * check order: password, email, business name, name. With an empty email and an empty name,
   * focus lands on name.
   */
  private void submitForm() {
    int errors = 0;
    // The warning icon is loaded on the first submission and reused for all later error markers.
    if (this.icWarning == null) {
      this.icWarning = getResources().getDrawable(R.drawable.ic_warning);
    }

    // Unlike the other fields, the password is not trimmed, so surrounding spaces are sent as
    // typed.
    String password = this.etPassword.getText().toString();
    if (password.length() == 0) {
      this.etPassword.requestFocus();
      this.etPassword.setError(getString(R.string.password_is_required), icWarning);
      errors++;
    }

    String email = etEmail.getText().toString().trim();
    if (email.length() == 0) {
      this.etEmail.requestFocus();
      this.etEmail.setError(getString(R.string.email_is_required), icWarning);
      errors++;
    }

    // This runs even when the email is empty. If isValidEmail also rejects an empty string, this
    // setError replaces the "required" message and errors rises by two.
    if (!UtilString.isValidEmail(email)) {
      this.etEmail.requestFocus();
      this.etEmail.setError(getString(R.string.invalid_email), icWarning);
      errors++;
    }

    String bizName = etBizName.getText().toString().trim();
    if (bizName.length() == 0) {
      this.etBizName.requestFocus();
      this.etBizName.setError(getString(R.string.biz_name_is_required), icWarning);
      errors++;
    }

    String name = etName.getText().toString().trim();
    if (name.length() == 0) {
      this.etName.requestFocus();
      this.etName.setError(getString(R.string.name_is_required), icWarning);
      errors++;
    }

    // Only whether the count is zero matters; no request is sent while any field has an error.
    if (errors > 0) {
      return;
    }

    String url = Config.getRegisterUrl();
    Log.i(TAG, "url: " + url);

    // The server receives the fields email, name, password and biz_name.
    RequestBody formBody = new FormBody.Builder()
        .add("email", email)
        .add("name", name)
        .add("password", password)
        .add("biz_name", bizName)
        .build();

    final Request request = new Request.Builder()
        .url(url)
        .post(formBody)
        .build();

    // A final copy for the anonymous callback to capture; it is passed to loginUser on success.
    final String pass = password;

    Call call = client.newCall(request);
    // enqueue returns at once. onFailure or onResponse then runs on an OkHttp worker thread.
    call.enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        // Failures such as no connectivity or a timeout show only the generic error.
        UtilActivity.toastOnMainThread(RegisterActivity.this, R.string.error_ocurred);
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        try {
          String jsonData = response.body().string();
          Log.i(TAG, "onResponse: " + jsonData);
          JSONObject jsonresult = new JSONObject(jsonData);

          // A missing error_code counts as 0, so the reply goes to the user-parsing path. A
          // missing error_text falls back to the localized generic message.
          final int errorCode = jsonresult.optInt("error_code", 0);
          String error = getString(R.string.error_ocurred);
          error = jsonresult.optString("error_text", error);

          //toast error message
          if (errorCode > 0) {
            UtilActivity.toastOnMainThread(RegisterActivity.this, error);
          } else {
            //login
            User user = LoginParser.parseUser(jsonresult);
            // A reply with no error code that LoginParser cannot turn into a User is reported as a
            // business-creation error.
            if (user == null) {
              UtilActivity.toastOnMainThread(RegisterActivity.this, R.string.error_creating_biz);
            } else {
              AdlabApplication app = (AdlabApplication) getApplication();
              app.loginUser(RegisterActivity.this, user, pass);
            }
          }
        } catch (JSONException e) {
          // Malformed JSON and a failed body read both end in the same business-creation toast.
          Log.e(TAG, "[onResponse] " + e.getLocalizedMessage());
          e.printStackTrace();
          UtilActivity.toastOnMainThread(RegisterActivity.this, R.string.error_creating_biz);
        } catch (IOException e) {
          Log.e(TAG, "[onResponse] " + e.getLocalizedMessage());
          e.printStackTrace();
          UtilActivity.toastOnMainThread(RegisterActivity.this, R.string.error_creating_biz);
        }
      }
    });
  }
}
