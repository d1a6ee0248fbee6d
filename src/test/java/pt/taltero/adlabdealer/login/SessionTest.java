/*
 * Checks the dealer's session from login to logout, starting on the dashboard that OnDashboard
 * reaches, through its app driver `app` and stub server `server`. relaunchAged backdates the
 * stored last-login time and relaunches, so one test can show how login age decides between
 * keeping the cookie and logging in anew. Preferences are read through FirstRunLoginTest.prefs().
 * The server's session list is read and cleared only while holding the lock on server.state(). One
 * test holds that same lock from its own thread to stall the server's answer to the avatar
 * request.
 */
package pt.taltero.adlabdealer.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import pt.taltero.adlabdealer.AppDriver;
import pt.taltero.adlabdealer.OnDashboard;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.activities.MainActivity;
import pt.taltero.adlabdealer.activities.SettingsActivity;
import pt.taltero.adlabdealer.activities.StartActivity;
import pt.taltero.adlabdealer.fragments.DashboardFragment;
import pt.taltero.adlabdealer.sqlite.AdSql;
import pt.taltero.adlabdealer.sqlite.UserSql;

/** Jobs 1, 4, 10 and 33 for a dealer whom the test has set paid: log in, the session check at start, log out. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends OnDashboard {

	/**
	 * Holds the last login time in milliseconds; relaunchAged overwrites it to make the stored
	 * login look older.
	 */
	private static final String LAST_LOGIN = "pt.taltero.adlabdealer.lastlogintimestamp";

	private boolean onDashboard() {
		return app.content() instanceof DashboardFragment;
	}

	/** Relaunches after the last login was made ageMs ago and returns the cookie the app then holds. */
	private String relaunchAged(long ageMs) {
		// commit writes synchronously, so the backdated time is in place before launch reads it.
		FirstRunLoginTest.prefs().edit().putLong(LAST_LOGIN, System.currentTimeMillis() - ageMs).commit();
		app.launch();
		app.settle();
		// Callers compare this cookie with an earlier one: the same value means the session was
		// kept, a different one means a new login.
		return cookie();
	}

	@Test
	public void paidLoginSyncsToDashboardAndRelaunchKeepsSessionOrFollowsNotification() {
		assertTrue(onDashboard());
		assertEquals(42, FirstRunLoginTest.prefs().getInt("pt.taltero.adlabdealer.userid", -1));
		assertEquals(AppDriver.SEEDED_USER, FirstRunLoginTest.prefs().getString("pt.taltero.adlabdealer.username", ""));
		String cookie = cookie();

		// A plain relaunch right after login must keep the same cookie.
		app.launch();
		app.settle();
		assertTrue(onDashboard());
		assertEquals(cookie, cookie());

		// Built as a notification would be, asking StartActivity to open a lead of an ad, with the
		// values 1001 and 5001.
		Intent notification = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class)
				.putExtra(StartActivity.EXTRA_REDIRECT_TO_SCREEN, StartActivity.EXTRA_REDIRECT_SCREEN_LEAD_AD)
				.putExtra(StartActivity.EXTRA_REDIRECT_TO_VALUE, 1001).putExtra(StartActivity.EXTRA_REDIRECT_TO_VALUE_2, 5001);
		app.show(Robolectric.buildActivity(StartActivity.class, notification).setup().get());
		app.settle();
		// The shown texts are the failure message, so a miss prints what the screen held.
		assertTrue(app.texts().toString(), app.texts().contains("Is the car still available?"));
	}

	@Test
	public void sessionCheckByLoginAgeAndLogoutWhenServerRefusesStoredLogin() {
		String cookie = cookie();
		// 2 * 3600_000 is 7,200,000 ms, two hours.
		assertEquals("a login hours old only has its cookie checked", cookie, relaunchAged(2 * 3600_000L));
		// 2 * 86400_000 is 172,800,000 ms, two days.
		String renewed = relaunchAged(2 * 86400_000L);
		assertNotEquals("a login days old logs in anew", cookie, renewed);

		synchronized (server.state()) {
			server.state().sessions.clear();
		}
		// An age of 0 counts as fresh, so only the emptied session list can cause the new login.
		String again = relaunchAged(0);
		assertNotEquals("a refused cookie logs in anew", renewed, again);
		assertTrue(onDashboard());

		// The stored password no longer matches, so the days-old relaunch fails to log in and the
		// app must drop cookie and username.
		FirstRunLoginTest.prefs().edit().putString("pt.taltero.adlabdealer.password", "changed").commit();
		relaunchAged(2 * 86400_000L);
		assertEquals("", cookie());
		assertEquals("", FirstRunLoginTest.prefs().getString("pt.taltero.adlabdealer.username", ""));
		assertTrue(app.view(R.id.login_button).isShown());
	}

	@Test
	public void logOutFromDrawerClearsSessionAndLocalDataThenLogInAgainWhileTheAvatarStalls() throws Exception {
		app.drawer(9);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(FirstRunLoginTest.text(R.string.logout_confirm), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.settle();
		assertLoggedOut();

		// the server answers the login, then holds the avatar: the screen stays live and goes on once the image is stored
		int sessions = sessions();
		app.type(R.id.username_edit_text, AppDriver.SEEDED_USER).type(R.id.password_edit_text, AppDriver.SEEDED_PASSWORD).click(R.id.login_button);
		// Polls every 20 ms for at most 30 s.
		for (long end = System.currentTimeMillis() + 30000; sessions() == sessions && System.currentTimeMillis() < end; )
			AppDriver.sleep(20);
		// held tells the test the stall thread owns the state lock; release frees it, and the 15 s
		// bound keeps the server from waiting forever.
		CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
		Thread stall = new Thread(() -> {
			synchronized (server.state()) {
				held.countDown();
				try {
					release.await(15, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
		});
		stall.start();
		// Waits for the lock to be taken before the app asks for the avatar.
		held.await();
		assertTrue(AppDriver.waitFor(() -> !FirstRunLoginTest.prefs().getString("pt.taltero.adlabdealer.username", "").isEmpty(), 30000));
		// A live stall thread proves that the checks above passed while the server was still
		// blocked, not after the 15 s timeout.
		assertTrue("the UI thread waited for the avatar", stall.isAlive());
		assertTrue(app.view(R.id.login_button).isShown());
		release.countDown();
		// Uses larger bounds than the default settle, since the avatar and the dashboard sync both
		// follow the release.
		app.settle(3000, 60000);
		assertTrue(onDashboard());
	}

	private int sessions() {
		synchronized (server.state()) {
			return server.state().sessions.size();
		}
	}

	@Test
	public void settingsLogOutKeepsSessionOnNoAndClearsItOnYes() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
		// A non-null resolve means the manifest declares SettingsActivity.
		assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
		String cookie = cookie();
		answerSettingsLogOut(intent, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("No keeps the session", cookie, cookie());
		assertEquals(42, FirstRunLoginTest.prefs().getInt("pt.taltero.adlabdealer.userid", -1));

		answerSettingsLogOut(intent, AlertDialog.BUTTON_POSITIVE);
		assertTrue(app.current instanceof MainActivity);
		assertLoggedOut();
	}

	/** Opens the settings, taps their log out and answers its question. */
	private void answerSettingsLogOut(Intent intent, int button) {
		app.show(Robolectric.buildActivity(SettingsActivity.class, intent).setup().get());
		assertTrue(app.texts().contains(FirstRunLoginTest.text(R.string.lbl_max_leads_title)));
		ListView list = ((SettingsActivity) app.current).getListView();
		// Row 1 is the log out entry; its view is built by the adapter, so the row need not be on
		// screen.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(FirstRunLoginTest.text(R.string.logout_confirm), shadowOf(confirm).getMessage().toString());
		confirm.getButton(button).performClick();
		app.settle();
	}

	/** The login form shows, and neither the session nor the dealer's local ads and user are left. */
	private void assertLoggedOut() {
		assertTrue(app.view(R.id.login_button).isShown());
		assertEquals("", cookie());
		// The default is 0, so -1 proves the app wrote -1 rather than only removing the key.
		assertEquals(-1, FirstRunLoginTest.prefs().getInt("pt.taltero.adlabdealer.userid", 0));
		AdSql ads = new AdSql(app.current);
		ads.open();
		assertTrue(ads.getUserAds(42).isEmpty());
		ads.close();
		UserSql users = new UserSql(app.current);
		users.open();
		assertNull(users.getUser(42));
		users.close();
	}
}
