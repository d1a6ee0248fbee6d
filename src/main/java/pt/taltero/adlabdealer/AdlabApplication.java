package pt.taltero.adlabdealer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import pt.taltero.adlabdealer.activities.MainActivity;
import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.models.User;
import pt.taltero.adlabdealer.sqlite.FormulaTypeSql;
import pt.taltero.adlabdealer.sqlite.UserSql;
import pt.taltero.adlabdealer.sync.DownloadUserImgRunnable;
import pt.taltero.adlabdealer.utils.UtilActivity;
import pt.taltero.adlabdealer.utils.UtilIntercom;
import pt.taltero.mvtracking.MVTrackingOLD.MVTracking;

public class AdlabApplication extends Application {

	private static Context appContext;
	private Tracker tracker;
	private HashMap<Integer, String> formulas;

	// One-shot "open the leads of this ad / this lead", set when a new-lead notification opens the app.
	public int leadStartAdId;
	public int leadStartLeadId;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		// Services and restarts can run without StartActivity, which would leave the API urls unset.
		Config.setConfig(this);
	}

	public static Context getAppContext() {
		return appContext;
	}

	public synchronized Tracker getTracker() {
		if (tracker == null)
			tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
		return tracker;
	}

	/**
	 * Title formula of an ad type, "" when the type is unknown. The cache is reloaded on a miss,
	 * since the init sync may store the types after it was first read.
	 */
	public String getFormula(int typeId) {
		if (formulas == null || !formulas.containsKey(typeId)) {
			FormulaTypeSql fsql = new FormulaTypeSql(this);
			fsql.open();
			formulas = fsql.getFormulas();
			fsql.close();
		}
		String formula = formulas.get(typeId);
		return formula == null ? "" : formula;
	}

	/**
	 * Completes the login of an already parsed user, as LoginFragment does, then restarts
	 * MainActivity, which goes on to the full sync. Called from OkHttp threads.
	 */
	public void loginUser(final Activity activity, User user, String password) {
		if (user == null) {
			UtilActivity.toastOnMainThread(activity, R.string.error_ocurred);
			return;
		}
		UserSql userHelper = new UserSql(activity);
		userHelper.open();
		user = userHelper.createUserIfDoentExists(user);
		userHelper.close();

		MVTracking mvTracking = MVTracking.getInstance(this);
		mvTracking.setUserId(this, Config.getRegisterForPushSetUIDUrl(), user.getId());
		AdlabDealerConfig.trackLogin(activity, user);
		mvTracking.track_click(this, Config.getMVTrackingUrl(), 24);

		getSharedPreferences("pt.taltero.adlabdealer", MODE_PRIVATE).edit()
				.putString("pt.taltero.adlabdealer.username", user.getUsername())
				.putString("pt.taltero.adlabdealer.password", password)
				.putInt("pt.taltero.adlabdealer.userid", user.getId())
				.putString("pt.taltero.adlabdealer.cookie", user.getCookie())
				.putLong("pt.taltero.adlabdealer.lastlogintimestamp", System.currentTimeMillis())
				.commit();

		Crashlytics.setUserEmail(user.getEmail());
		Crashlytics.setUserIdentifier(user.getId() + "");
		Crashlytics.setUserName(user.getUsername());
		UtilIntercom.loginUser(user);

		// Already off the UI thread: the avatar is fetched before the app opens.
		new DownloadUserImgRunnable(user, activity).run();

		activity.runOnUiThread(new Runnable() {
			public void run() {
				UtilActivity.startIntentAndClearFlag(activity, MainActivity.class);
				activity.finish();
			}
		});
	}
}
