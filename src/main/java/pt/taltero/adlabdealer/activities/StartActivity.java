/*
 * On every launch it stores the current version code, clears the stored PAA sync date when the
 * version changed, and then decides whether the saved session can be used. Missing credentials or
 * no connectivity go straight on to the app. Otherwise a login less than a day old gets a cookie
 * validity check, and an older one gets a fresh login with the stored username and password. Any
 * failed request ends in logoutUser. continueToApp opens MainActivity, or, for a lead notification
 * about a locally stored ad, first syncs leads in the background. The photo publishing service is
 * started once the enqueued checks are under way.
 */
package pt.taltero.adlabdealer.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import pt.taltero.adlabdealer.AdlabApplication;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.models.Ad;
import pt.taltero.adlabdealer.services.PublishPhotosService;
import pt.taltero.adlabdealer.sqlite.AdPicsSql;
import pt.taltero.adlabdealer.sqlite.AdSql;
import pt.taltero.adlabdealer.sqlite.UserSql;
import pt.taltero.adlabdealer.sync.SyncUserLeadsRunnable;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.adlabdealer.utils.UtilIntercom;
import pt.taltero.lib.util.Log;
import pt.taltero.lib.util.UtilNetwork;

/**
 * Entry point.
 * Checks if the user's login is still valid and continues to the main screen.
 */
public class StartActivity extends Activity {

  private static final String TAG = "StartActivity";

  /**
   * These keys are read from the launching intent. A screen value equal to "lead_ad" selects the
   * lead path, and the two value extras carry the ad id and lead id as ints.
   */
  public final static String EXTRA_REDIRECT_TO_SCREEN = "redirect_to_screen";
  public final static String EXTRA_REDIRECT_TO_VALUE = "redirect_to_value";
  public final static String EXTRA_REDIRECT_TO_VALUE_2 = "redirect_to_value_2";

  public final static String EXTRA_REDIRECT_SCREEN_LEAD_AD = "lead_ad";

  OkHttpClient client = new OkHttpClient();

  /******************************************************
   *************		Create
   ******************************************************/

  SharedPreferences prefs;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_start);

    Log.LOG = false;

    // Runs before checkLogin and the requests that build URLs through Config getters.
    Config.setConfig(this);

    //init shared prefs
    prefs = this.getSharedPreferences("pt.taltero.adlabdealer", MODE_PRIVATE);

    //check app version
    int CURRENT_VERSION = 24;
    // Defaults to 0 on a first install, so the version branch below also runs then. Upgrading from
    // 6 runs both resets; upgrading from 20 runs only the final one.
    int LAST_VERSION = prefs.getInt("pt.taltero.adlabdealer.lastversioncode", 0);

    Log.i(TAG, "[onCreate] Current version  :" + CURRENT_VERSION);
    Log.i(TAG, "[onCreate] Last version     :" + LAST_VERSION);

    if (CURRENT_VERSION != LAST_VERSION) {
      //app version has changed
      if (LAST_VERSION < 7) {
        //new lead filters sync
        String lastPaaSyncDate = prefs.getString("pt.taltero.adlabdealer.paalastsyncdate", "");
        // Logs the old sync date just before it is cleared.
        Log.i(TAG, "[onCreate] Last PAA Sync Date: " + lastPaaSyncDate);
        prefs.edit().putString("pt.taltero.adlabdealer.paalastsyncdate", "").apply();
      }

      //final blanket reset paa sync date
      prefs.edit().putString("pt.taltero.adlabdealer.paalastsyncdate", "").apply();
    }

    //save current version
    prefs.edit().putInt("pt.taltero.adlabdealer.lastversioncode", CURRENT_VERSION).apply();

    //check ctoken / login
    checkLogin();

    //init ad pics publisher service
    AdPicsSql apicsql = new AdPicsSql(AdlabApplication.getAppContext());
    // Photo errors are reset and the database is closed before the service starts.
    apicsql.open();
    apicsql.resetAdPhotoErrors();
    apicsql.close();
    startService(new Intent(this, PublishPhotosService.class));
  }

  private void checkLogin() {
    //get prefs
    String username = prefs.getString("pt.taltero.adlabdealer.username", "");
    String password = prefs.getString("pt.taltero.adlabdealer.password", "");
    String cookie = prefs.getString("pt.taltero.adlabdealer.cookie", "");

    Crashlytics.setUserName(username);

    // If any of the three stored values is empty, the server check is skipped and the app
    // continues.
    if (cookie.length() == 0 || username.length() == 0 || password.length() == 0) {
      //if user not logged in go to main activity
      continueToApp();
      return;
    }

    //check if there's connectivity
    if (!UtilNetwork.isConnected(getApplicationContext())) {
      continueToApp();
      return;
    }

    UserSql usql = new UserSql(this);
    usql.open();
    usql.getCurrentUser(this);
    usql.close();

    long lastLoginTimestamp = prefs.getLong("pt.taltero.adlabdealer.lastlogintimestamp", 0);

    // Whole days, truncated by integer division. A login 30 hours ago gives 108,000,000 ms, which
    // is 1.25 days, truncated to 1, so a new login is requested. At 20 hours the result is 0, so
    // the cookie is only checked. A missing timestamp (0) always leads to a new login.
    int diffInDays = (int) ((System.currentTimeMillis() - lastLoginTimestamp) / 1000 / 60 / 60 / 24);

    int NDAYS = 1;
    if (diffInDays < NDAYS) {
      requestCheckToken();
    } else {
      requestNewLogin();
    }
  }

  /**
   * Requests cookie validity status from server
   */
  private void requestCheckToken() {
    //request check
    String cookie = prefs.getString("pt.taltero.adlabdealer.cookie", "");
    String url = Config.getCookieIsValidUrl(cookie);

    Request request = new Request.Builder()
        .url(url)
        .build();

    Call call = client.newCall(request);
    call.enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        //on error log out user
        logoutUser();
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        try {
          String loginJSONResponse = response.body().string();

          // getInt throws if error_code is absent, which leads to logout. A nonzero code triggers
          // a full login instead.
          int loginStatus = new JSONObject(loginJSONResponse).getInt("error_code");

          if (loginStatus == 0) {
            //check ok continue to mainactivity
            continueToApp();
          } else {
            //make reauth -> request login & continue
            requestNewLogin();
          }
        } catch (JSONException e) {
          Log.e(TAG, "checkUserAuth: " + e.getLocalizedMessage());
          e.printStackTrace();
          logoutUser();
        } catch (IOException e) {
          Log.e(TAG, "checkUserAuth: " + e.getLocalizedMessage());
          e.printStackTrace();
          logoutUser();
        }
      }
    });
  }

  /**
   * Requests user login from server with stored password
   */
  private void requestNewLogin() {
    //get prefs
    String username = prefs.getString("pt.taltero.adlabdealer.username", "");
    String password = prefs.getString("pt.taltero.adlabdealer.password", "");
    String url = Config.getLoginUrl();

    Request request = new Request.Builder()
        .url(url)
        .post(new FormBody.Builder().add("Username", username).add("Password", password).build())
        .build();

    Call call = client.newCall(request);
    call.enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        //on error log out user
        logoutUser();
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        try {
          String loginJSONResponse = response.body().string();
          JSONObject loginJSON = new JSONObject(loginJSONResponse);
          int loginStatus = loginJSON.getInt("error_code");
          if (loginStatus == 0) {
            // A successful reply must carry data.Cookie. An empty cookie falls through to
            // logoutUser.
            String cookie = loginJSON.getJSONObject("data").getString("Cookie");
            if (cookie.length() > 0) {
              SharedPreferences.Editor editor = prefs.edit();
              editor.putString("pt.taltero.adlabdealer.cookie", cookie);
              editor.putLong("pt.taltero.adlabdealer.lastlogintimestamp", System.currentTimeMillis());
              // commit writes synchronously and reports success. It runs on the OkHttp thread, and
              // only a confirmed write continues into the app.
              boolean userLogged = editor.commit();
              if (userLogged) {
                continueToApp();
                return;
              }
            }
          }
        } catch (JSONException e) {
          Log.e(TAG, "checkUserAuth: " + e.getLocalizedMessage());
          e.printStackTrace();
        } catch (IOException e) {
          Log.e(TAG, "checkUserAuth: " + e.getLocalizedMessage());
          e.printStackTrace();
        }

        // Reached on every path that did not return: nonzero error_code, empty cookie, failed
        // commit, or an exception.
        logoutUser();
      }
    });
  }

  /**
   * Logs Out current user
   */
  private void logoutUser() {
    UtilIntercom.logoutUser();

    Util util = new Util();
    util.logout(this);
  }

  private void continueToApp() {
    //check if a notification asks to open a specific screen
    String redirectToScreen = getIntent().getStringExtra(EXTRA_REDIRECT_TO_SCREEN);
    // The equals check is reached only when the extra is present.
    if (redirectToScreen != null && redirectToScreen.equals(EXTRA_REDIRECT_SCREEN_LEAD_AD)) {
      int adId = getIntent().getIntExtra(EXTRA_REDIRECT_TO_VALUE, 0);
      int leadId = getIntent().getIntExtra(EXTRA_REDIRECT_TO_VALUE_2, 0);
      // A missing ad id defaults to 0 and falls back to the dashboard. The lead id may stay 0.
      if (adId > 0) {
        AdSql adHelper = new AdSql(this);
        adHelper.open();
        Ad ad = adHelper.getAd(adId);
        adHelper.close();

        // An ad not found in the local database also falls back to the dashboard.
        if (ad != null) {
          //sync leads
          new LeadsRefresh().execute("");

          AdlabApplication app = ((AdlabApplication) getApplication());
          app.leadStartAdId = ad.getId();
          app.leadStartLeadId = leadId;
          return;
        }
      }
    }
    //default
    redirectToDashboard();
  }

  /**
   * Opens Main Activity
   */
  private void redirectToDashboard() {
    Intent intent = new Intent( getApplicationContext(), MainActivity.class);
    // NEW_TASK with CLEAR_TASK replaces the whole task, so StartActivity is not left underneath.
    // NO_ANIMATION and overridePendingTransition(0,0) suppress the transition.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    startActivity(intent);
    overridePendingTransition(0,0);
  }

  private void redirectToLeadAd() {
    Intent intent = new Intent(this, MainActivity.class);
    // Opens MainActivity with menu_section set to 6 in place of the default section.
    intent.putExtra("menu_section", 6);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    startActivity(intent);
  }

  /**
   * Reads the cookie from preferences inside doInBackground, so a cookie just committed by
   * requestNewLogin is used. The sync runs synchronously on the task's worker thread and always
   * reports true.
   */
  private class LeadsRefresh extends AsyncTask<String, Void, Boolean> {

    String msg = "Error.";

    @Override
    protected Boolean doInBackground(String... strings) {
      String cookie = getSharedPreferences("pt.taltero.adlabdealer", MODE_PRIVATE)
          .getString("pt.taltero.adlabdealer.cookie", "");
      SyncUserLeadsRunnable r = new SyncUserLeadsRunnable(StartActivity.this, cookie);
      r.run();
      return true;
    }

    @Override
    protected void onPostExecute(Boolean asBoolean) {
      super.onPostExecute(asBoolean);

      // The redirect happens whatever the sync did, since the result is always true.
      StartActivity.this.redirectToLeadAd();
    }
  }
}
