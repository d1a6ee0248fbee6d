/*
 * Shows the login form, posts the typed credentials as a form body through DownloadJsonTask, and
 * handles the JSON reply in the onDownloadedData callback. A failed login shows an error text and
 * a support-call panel. Status 2 or 3 sends the user, cookie and a tagged upgrade URL to
 * ActivateTrialActivity. Any other success stores the user in SQLite and SharedPreferences,
 * registers it with tracking, crash reporting and UtilIntercom, downloads the user image on a
 * worker thread, and then replaces this fragment with SyncFragment2 or DashboardFragment. The
 * prefs field is loaded in onCreateView, and both the saved-login check and the success path
 * depend on it.
 */
package pt.taltero.adlabdealer.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.FormBody;

import pt.taltero.adlabdealer.AdlabApplication;
import pt.taltero.adlabdealer.AdlabDealerConfig;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.activities.ActivateTrialActivity;
import pt.taltero.adlabdealer.activities.RegisterActivity;
import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.models.User;
import pt.taltero.adlabdealer.parser.LoginParser;
import pt.taltero.adlabdealer.sqlite.UserSql;
import pt.taltero.adlabdealer.sync.DownloadUserImgRunnable;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.adlabdealer.utils.UtilActionBar;
import pt.taltero.adlabdealer.utils.UtilIntercom;
import pt.taltero.lib.interfaces.ResumableFragment;
import pt.taltero.lib.tasks.DownloadJsonTask;
import pt.taltero.lib.util.Log;
import pt.taltero.lib.util.UtilFragment;
import pt.taltero.mvtracking.MVTrackingOLD.MVTracking;

public class LoginFragment extends Fragment implements ResumableFragment, DownloadJsonTask.IDownloadJSONActivity {

	// Log tag strings
	private static final String TAG = "LoginFragment";
	/**
	 * The view fields are bound in onCreateView, so the click and download callbacks may only run
	 * after the view exists.
	 */
	Button login;
	EditText username;
	EditText password;
	TextView login_unsuccessful;
	/**
	 * Holds the most recent login request, and a new task replaces it on each valid button press.
	 */
	DownloadJsonTask task;
	/**
	 * Assigned in onCreateView and written in the success branch of onDownloadedData.
	 */
	SharedPreferences prefs;
	GoogleCloudMessaging gcm;
	private UserSql userHelper;
	LinearLayout llNotRegisteredOnBoard;
	RelativeLayout call_assistance;

	/**
	 * Read in onCreate from the showtrialscreen preference, defaulting to false, and decides
	 * whether the sign-up panel is shown.
	 */
	private boolean showNotRegisterdOnboard = false;


	String regid = "";

	public static LoginFragment newInstance() {
		return new LoginFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The action bar is hidden while this screen is displayed.
		final ActionBar actionBar = UtilActionBar.getActionBar(getActivity());
		actionBar.hide();

		super.onCreate(savedInstanceState);

		UtilIntercom.init(getActivity().getApplication());

		Util.sendAnalytic((AdlabApplication) getActivity().getApplication(), "Login");

		showNotRegisterdOnboard = getActivity().getSharedPreferences("pt.taltero.adlabdealer",
				0).getBoolean("pt.taltero.adlabdealer.showtrialscreen", false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_login, container, false);

		MVTracking instance_tracking = MVTracking.getInstance(getActivity().getApplicationContext());
		instance_tracking.track_click(getActivity().getApplicationContext(), Config.getMVTrackingUrl(), 2);

		// Set keyboard mode
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// Load shared preferences (application settings)
		prefs = getActivity().getSharedPreferences("pt.taltero.adlabdealer", 0);

		// Shown as plain text, and empty when no phone is stored.
		final String phone = prefs.getString("pt.taltero.adlabdealer.sphone", "");
		TextView tv_number = (TextView) rootView.findViewById(R.id.tv_number);
		tv_number.setText(phone);

		// The success path writes this key, so a stored username means a previous login and the
		// sync screen replaces this one at once, but the rest of this method still runs and the
		// view is still returned.
		String username_pref = prefs.getString("pt.taltero.adlabdealer.username", "");
		if (!username_pref.equals("")) {
			SyncFragment2 f = SyncFragment2.newInstance();
			UtilFragment.replaceFragment(getActivity(), f, R.id.content_frame, "SyncFragment2");
		}

		username = (EditText) rootView.findViewById(R.id.username_edit_text);
		password = (EditText) rootView.findViewById(R.id.password_edit_text);

		// Focus is requested only on API levels above 10.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			username.requestFocus();
		}

		login = (Button) rootView.findViewById(R.id.login_button);
		login_unsuccessful = (TextView) rootView.findViewById(R.id.login_unsuccessful);
		call_assistance = (RelativeLayout) rootView.findViewById(R.id.call_assistance);

		// Set button click listener
		login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				String usr = username.getText().toString();
				String pwd = password.getText().toString();

				// Validation is done in verifyLogin, and the raw field text is passed to it.
				LoginFragment.this.verifyLogin(usr, pwd);
			}
		});


		llNotRegisteredOnBoard = (LinearLayout) rootView.findViewById(R.id.ll_not_registered);
		if(showNotRegisterdOnboard){
			// The stored day count replaces the {TRIAL_DAYS} placeholder, so "14" gives the string
			// with 14 in that spot, and a missing value leaves an empty gap.
			String trialDays = getActivity().getSharedPreferences("pt.taltero.adlabdealer", 0)
					.getString("pt.taltero.adlabdealer.plan_free_trial_days","");
			TextView tvGetTrial = (TextView) rootView.findViewById(R.id.tv_get_trial);
			tvGetTrial.setText(getString(R.string.get_a_days_trial).replace("{TRIAL_DAYS}", trialDays));


			llNotRegisteredOnBoard.setVisibility(View.VISIBLE);
			llNotRegisteredOnBoard.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Tapping the panel opens the registration screen.
					final Intent intent = new Intent(getActivity().getApplicationContext(), RegisterActivity.class);
					startActivity(intent);
				}
			});

		}else{
			llNotRegisteredOnBoard.setVisibility(View.GONE);
		}


		// The privacy button is made visible only for a non-empty URL, and otherwise it keeps its
		// layout visibility.
		final String urlPrivacyPolicy = prefs.getString("pt.taltero.adlabdealer.url_privacy_policy", "");

		if(urlPrivacyPolicy != null && urlPrivacyPolicy.length()>0){

			Button btnPrivacyPolicy = (Button) rootView.findViewById(R.id.btn_privacy_policy);
			btnPrivacyPolicy.setVisibility(View.VISIBLE);
			btnPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlPrivacyPolicy));
					startActivity(browserIntent);
				}
			});




		}



		return rootView;
	}

	@Override
	public void onResumeFragment() {

	}

	@Override
	public void onDownloadStart(final int taskId) {
	}

	@Override
	public void onDownloadedData(final int taskId, final JSONObject result) {

		final Activity activity = this.getActivity();
		// The response can arrive after the fragment is detached, and then it is dropped.
		if (activity == null) {
			return;
		}
		switch (taskId) {
			case Config.TASK_LOGIN:
				try {

					Log.i("DEBUG_ADLABDEALER", "login response received");
					// A null user means the login was rejected, so the server's error_text is
					// shown, or the default message when that key is absent.
					User u = LoginParser.parseUser(result);

					if (u == null) {
						login_unsuccessful.setVisibility(View.VISIBLE);
						login_unsuccessful.setText(result.optString("error_text", getString(R.string.login_unsuccessful)));
						setCallListener(call_assistance);
					} else {
						Util.closeKeyboard(getActivity(), username.getWindowToken());
						// A missing "data" object throws JSONException, which the catch below
						// handles. A missing Status reads as 0 and takes the normal success path.
						JSONObject jsonData = result.getJSONObject("data");
						int status = jsonData.optInt("Status", 0);
						if(status==2 || status == 3){
							String cookie = jsonData.optString("Cookie");
							String url = jsonData.optString("Url");

							// The separator depends on whether the URL already has a query, so
							// "…/up" becomes "…/up?utm_source=…" and "…/up?a=1" becomes
							// "…/up?a=1&utm_source=…".
							if(url.indexOf("?")==-1){
								url += "?";
							}else{
								url += "&";
							}

							url += "utm_source=" + getResources().getString(R.string.app_keyword)
									+ "%20app&utm_campaign=Upgrade%20your%20account&utm_medium=referral";
							Intent intent = new Intent(getActivity().getApplicationContext(), ActivateTrialActivity.class);
							intent.putExtra("status", status);
							intent.putExtra("cookie", cookie);
							intent.putExtra("upgrade_url", url);
							// User goes in as an Intent extra, so it has to be Serializable or
							// Parcelable.
							intent.putExtra("user", u);
							intent.putExtra("password", password.getText().toString());
							startActivity(intent);
						} else {
							Log.i("DEBUG_ADLABDEALER", "hi " + u.getName());
							userHelper = new UserSql(getActivity());
							userHelper.open();
							// The user returned by the helper replaces u, and its id is used for
							// tracking and in the preferences below.
							u = userHelper.createUserIfDoentExists(u);
							userHelper.close();

							Activity a = getActivity();
							if (a != null) {
								final MVTracking mvTracking = MVTracking.getInstance(a.getApplicationContext());
								mvTracking.setUserId(a.getApplicationContext(), Config.getRegisterForPushSetUIDUrl(), u.getId());
							}

							AdlabDealerConfig.trackLogin(getActivity(), u);

							final MVTracking instance_tracking = MVTracking.getInstance(getActivity().getApplicationContext());
							instance_tracking.track_click(getActivity().getApplicationContext(), Config.getMVTrackingUrl(), 24);

							// The username saved here is what onCreateView checks to skip the form
							// next time. commit writes synchronously before the code continues.
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("pt.taltero.adlabdealer.username", u.getUsername());
							editor.putString("pt.taltero.adlabdealer.password", password.getText().toString());
							editor.putInt("pt.taltero.adlabdealer.userid", u.getId());
							editor.putString("pt.taltero.adlabdealer.cookie",u.getCookie());
							editor.putLong("pt.taltero.adlabdealer.lastlogintimestamp", System.currentTimeMillis());
							editor.commit();

							Crashlytics.setUserEmail(u.getEmail());
							Crashlytics.setUserIdentifier(u.getId() + "");
							Crashlytics.setUserName(u.getUsername());
							UtilIntercom.loginUser(u);

							//download user image off the UI thread, then go on once it is stored
							final Runnable download = new DownloadUserImgRunnable(u, getActivity());
							new Thread(new Runnable() {
								public void run() {
									download.run();
									// The activity captured at the start is used because
									// getActivity can return null once the download finishes. The
									// isAdded check below stops the navigation if the fragment has
									// gone.
									activity.runOnUiThread(new Runnable() {
										public void run() {
											if (!isAdded())
												return;
											// With a network the sync screen replaces this one.
											// Without one the dashboard is shown and added to the
											// back stack.
											if (Util.isNetworkAvailable(getActivity())) {
												SyncFragment2 f = SyncFragment2.newInstance();
												UtilFragment.replaceFragment(getActivity(), f, R.id.content_frame, "SyncFragment2");
											} else {
												DashboardFragment f = DashboardFragment.newInstance();
												UtilFragment.replaceFragmentAddToBackstack(getActivity(), f, R.id.content_frame, "DashboardFragment");
											}
										}
									});
								}
							}).start();
						}
					}
				} catch (JSONException e) {
					// A JSON parsing error shows a toast together with the same error label and
					// support panel as a rejected login.
					Toast.makeText(getActivity(), "Something went wrong.", Toast.LENGTH_SHORT).show();
					login_unsuccessful.setVisibility(View.VISIBLE);
					setCallListener(call_assistance);
					Log.e(TAG, "[onDownloadedData] " + e.getLocalizedMessage());
					e.printStackTrace();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onDownloadError(final int taskId, final Throwable exThrowable) {
		// A connection error only shows a toast, and only while attached. The error label and
		// support panel stay hidden.
		if (this.getActivity() != null) {
			Toast.makeText(this.getActivity(), getString(R.string.error_connecting), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Only the username is trimmed, so "   " fails while a password of " " passes. Valid input
	 * starts an async request whose result comes back through onDownloadedData with TASK_LOGIN.
	 */
	private void verifyLogin(String username, String password) {

		if (username.trim().length() == 0 || password.length() == 0) {
			login_unsuccessful.setVisibility(View.VISIBLE);
		} else {
			final int taskToSend = Config.TASK_LOGIN;
			final String url = Config.getLoginUrl();
			Log.i("sending login request");
			task = new DownloadJsonTask(this, taskToSend,
					new FormBody.Builder().add("Username", username).add("Password", password).build());
			task.execute(url);
		}
	}

	/**
	 * Shows the support panel. The close button hides it, and tapping the panel itself calls
	 * support. Each call replaces the earlier listeners.
	 */
	private void setCallListener(final View v) {
		v.setVisibility(View.VISIBLE);
		v.findViewById(R.id.btn_close_assistance).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				v.setVisibility(View.GONE);
			}
		});
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.callSupport(getActivity());
			}
		});
	}
}
