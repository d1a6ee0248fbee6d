/*
 * Robolectric tests of a new install's first start: the settings download, the intro shown once,
 * the login form, the database upgrade from version 3, unpaid-account login and registration. Each
 * test builds its own AppDriver instead of a logged-in dashboard, and calls AppDriver.freshServer
 * to start a stub server, stopping the returned one to simulate a lost connection. toLoginForm
 * launches and passes the intro if it shows, and login fills both fields and submits. prefs and
 * text read shared preferences and string resources through the Robolectric application.
 */
package pt.taltero.adlabdealer.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pt.taltero.adlabdealer.AdlabApplication;
import pt.taltero.adlabdealer.AppDriver;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.activities.ActivateTrialActivity;
import pt.taltero.adlabdealer.activities.IntroActivity;
import pt.taltero.adlabdealer.activities.MainActivity;
import pt.taltero.adlabdealer.activities.RegisterActivity;
import pt.taltero.adlabdealer.sqlite.AdPicsSql;
import pt.taltero.adlabdealer.sqlite.AdlabdealerSqlHelper;

import stubserver.ApiServer;

/** Jobs 2, 3, 4, 5 and 6 as a new install meets them: every account is unpaid here. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunLoginTest {

	/**
	 * JUnit builds a new instance for each test, so each test gets its own driver and no activity
	 * carries over.
	 */
	private final AppDriver app = new AppDriver();

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("pt.taltero.adlabdealer", 0);
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Launches a new install, passes the intro once and waits on the login form. */
	private void toLoginForm() {
		app.launch();
		app.settle();
		// The intro may already have been passed, so the helper works either way.
		if (app.current instanceof IntroActivity)
			app.click(R.id.btn_intro_continue).settle();
		assertTrue(app.view(R.id.login_button).isShown());
	}

	private void login(String user, String password) {
		app.type(R.id.username_edit_text, user).type(R.id.password_edit_text, password).click(R.id.login_button).settle();
	}

	@Test
	public void newInstallDownloadsSettingsShowsIntroOnceThenLogin() throws Exception {
		AppDriver.freshServer();
		app.launch();
		app.settle();
		assertTrue(app.current instanceof IntroActivity);
		assertTrue(app.texts().contains("Manage your dealership's ads and buyers from your phone."));
		// The first launch must already have stored the support phone and ad-title formula 1 by
		// the time the intro shows.
		assertEquals("+351 210 000 000", prefs().getString("pt.taltero.adlabdealer.sphone", ""));
		assertEquals("{make_name} {model}", ((AdlabApplication) RuntimeEnvironment.getApplication()).getFormula(1));

		app.click(R.id.btn_intro_continue).settle();
		assertTrue(app.current instanceof MainActivity);
		assertTrue(app.view(R.id.login_button).isShown());
		assertTrue(app.texts().contains("Not registered? Get a 14-day free trial"));

		// A second launch goes straight to MainActivity's login form, so the intro's flag outlived
		// the first run.
		app.launch();
		app.settle();
		assertTrue("the intro shows once", app.current instanceof MainActivity);
		assertTrue(app.view(R.id.login_button).isShown());
	}

	@Test
	public void settingsDownloadFailureShowsRetryThatGoesOn() throws Exception {
		// The server is started then stopped, so the settings download fails and the first-launch
		// retry message shows; a new server lets the retry go on to the intro.
		AppDriver.freshServer().stop();
		app.launch();
		app.settle();
		assertTrue(app.texts().contains(text(R.string.msg_first_launch)));

		AppDriver.freshServer();
		app.click(R.id.btn_tryagain).settle();
		assertTrue(app.current instanceof IntroActivity);
	}

	/** Turns the database back into what version 3 left: AdPics without the photo queue's columns, but for those given. */
	private static void version3Database(String kept) {
		// Uses the app's own helper to recreate AdPics with the older columns plus kept, then sets
		// the version to 3 so the next open runs the upgrade.
		AdlabdealerSqlHelper h = AdlabdealerSqlHelper.getInstance(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = h.openDatabase();
		db.execSQL(AdPicsSql.ADPICS_DROP);
		db.execSQL("create table AdPics(id INTEGER PRIMARY KEY, ad_id integer, url text, local_path text, main_photo integer, "
				+ "external_id INTEGER default -1, deleted INTEGER default 0" + kept + ");");
		db.setVersion(3);
		h.closeDatabase();
	}

	private static int version() {
		// Opens the file read-only, outside the helper, so reading the version cannot start an
		// upgrade.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("adlabdealer.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		int v = db.getVersion();
		db.close();
		return v;
	}

	@Test
	public void startAfterAnUpdateUpgradesTheDatabaseAndAFailedStepIsNotRecorded() throws Exception {
		AppDriver.freshServer();
		// With version-3 AdPics the launch upgrades to 4 and still reaches the intro.
		version3Database("");
		app.launch();
		app.settle();
		assertTrue(app.current instanceof IntroActivity);
		assertEquals(4, version());

		// With sync_status already present the upgrade must throw SQLiteException, and the version
		// must stay 3.
		version3Database(", sync_status INTEGER DEFAULT 0");
		try {
			AdlabdealerSqlHelper.getInstance(RuntimeEnvironment.getApplication()).openDatabase();
			fail("the upgrade was recorded");
		} catch (SQLiteException e) {
			assertEquals(3, version());
		}
	}

	@Test
	public void settingsDownloadGoesOnAfterAPauseWhileItRuns() throws Exception {
		ApiServer server = AppDriver.freshServer();
		// Launch, looper idle and pause/resume all happen inside the lock on the server's state;
		// once it is released, settling must still reach the intro.
		synchronized (server.state()) {
			app.launch();
			shadowOf(Looper.getMainLooper()).idle();
			// The activity the launch started is rebuilt from its intent and taken through pause
			// and resume before being shown.
			Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			app.show(Robolectric.buildActivity(MainActivity.class, main).setup().pause().resume().get());
		}
		app.settle();
		assertTrue(app.current instanceof IntroActivity);
	}

	@Test
	public void loginShowsEmptyFieldsServerErrorAndConnectionError() throws Exception {
		AppDriver.freshServer();
		toLoginForm();
		// Submitting empty fields shows login_unsuccessful on screen and no toast.
		app.click(R.id.login_button).settle();
		assertTrue(app.texts().contains(text(R.string.login_unsuccessful)));
		assertNull(ShadowToast.getTextOfLatestToast());

		// A wrong password shows the server's message and the assistance link, and no username is
		// saved.
		login(AppDriver.SEEDED_USER, "wrong");
		assertTrue(app.texts().contains("Wrong e-mail or password."));
		assertTrue(app.view(R.id.call_assistance).isShown());
		assertEquals("", prefs().getString("pt.taltero.adlabdealer.username", ""));

		// With the server stopped, correct credentials end in the error_connecting toast.
		AppDriver.freshServer().stop();
		login(AppDriver.SEEDED_USER, AppDriver.SEEDED_PASSWORD);
		assertEquals(text(R.string.error_connecting), ShadowToast.getTextOfLatestToast());
		AppDriver.freshServer();
	}

	@Test
	public void unpaidLoginOpensTrialScreenWhereServerRefusesTrialAndUpgradeOpensBrowser() throws Exception {
		AppDriver.freshServer();
		toLoginForm();
		// The seeded user is unpaid, so login opens the trial screen; the server refuses the
		// trial, the screen stays and no username is saved.
		login(AppDriver.SEEDED_USER, AppDriver.SEEDED_PASSWORD);
		assertTrue(app.current instanceof ActivateTrialActivity);
		assertTrue(app.texts().contains("activate trial"));
		app.click(R.id.btn_register).settle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("A free trial can't be activated"));
		assertTrue(app.current instanceof ActivateTrialActivity);
		assertEquals("", prefs().getString("pt.taltero.adlabdealer.username", ""));

		toLoginForm();
		// This other account gets the upgrade option, whose button opens the browser on the stub
		// server's upgrade page with a utm_source parameter.
		login("other@example.com", AppDriver.SEEDED_PASSWORD);
		assertTrue(app.texts().contains("upgrade"));
		app.click(R.id.btn_register);
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().startsWith("http://localhost:8089/upgrade?utm_source="));
	}

	@Test
	public void registerChecksItsFieldsThenShowsServerRefusal() throws Exception {
		AppDriver.freshServer();
		toLoginForm();
		app.click(R.id.ll_not_registered).settle();
		assertTrue(app.current instanceof RegisterActivity);

		// The fields other than e-mail; with only a malformed e-mail, that field alone gets
		// invalid_email and none of these gets an error.
		int[] others = { R.id.et_name, R.id.et_biz_name, R.id.et_password };
		app.type(R.id.et_name, "Ana").type(R.id.et_biz_name, "Ana Cars").type(R.id.et_email, "ana@").type(R.id.et_password, "pw");
		app.click(R.id.btn_register).settle();
		assertEquals(text(R.string.invalid_email), ((EditText) app.view(R.id.et_email)).getError().toString());
		for (int id : others)
			assertNull(((EditText) app.view(id)).getError());
		assertNull(ShadowToast.getTextOfLatestToast());

		// Blanking all four fields and submitting gives each of the other fields an error.
		for (int id : others)
			app.type(id, "");
		app.type(R.id.et_email, "").click(R.id.btn_register);
		for (int id : others)
			assertNotNull(((EditText) app.view(id)).getError());

		app.type(R.id.et_name, "Ana").type(R.id.et_biz_name, "Ana Cars").type(R.id.et_password, "pw");
		// With every field valid the request reaches the server, which refuses new accounts; its
		// message shows as a toast and the screen stays.
		app.type(R.id.et_email, "ana@example.com").click(R.id.btn_register).settle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("New dealer accounts can't be opened"));
		assertTrue(app.current instanceof RegisterActivity);
	}
}
