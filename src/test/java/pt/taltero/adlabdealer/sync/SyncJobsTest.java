/*
 * Runs the app end to end under Robolectric through AppDriver against a stub ApiServer, then
 * checks the app's screens, SQLite row counts and shared preferences against that server's State.
 * Each test starts from AppDriver.freshServer() and edits the State inside a synchronized block on
 * it before the app syncs. An emptied Ad table before each test and stopped SyncCron timers after
 * it keep tests from seeing each other's rows or syncs. count() is also used by SyncRulesTest and
 * releases the shared database helper after each query.
 */
package pt.taltero.adlabdealer.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pt.taltero.adlabdealer.AppDriver.waitFor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.DatabaseUtils;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

import pt.taltero.adlabdealer.AppDriver;
import pt.taltero.adlabdealer.OnDashboard;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.SyncCron;
import pt.taltero.adlabdealer.sqlite.AdSql;
import pt.taltero.adlabdealer.sqlite.AdlabdealerSqlHelper;
import stubserver.ApiServer;
import stubserver.State;

/** Jobs 7, 8 and 9: the sync after login, the drawer's "Sync" and the background timers, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

	/**
	 * JUnit builds a new instance for each test, so every test drives its own AppDriver.
	 */
	private final AppDriver app = new AppDriver();

	/** A new install: no rows left by an earlier test of this process (the app's database helper outlives it). */
	@Before
	public void emptyAds() {
		AdSql a = new AdSql(RuntimeEnvironment.getApplication());
		a.open();
		a.delete_all_ads();
		a.close();
	}

	@After
	public void stopTimers() {
		// SyncCron is a process-wide singleton, so timers left running would keep syncing into the
		// next test's database.
		SyncCron.getInstance().stopCron();
	}

	@Test
	public void loginShowsProgressThenDashboardAndStoresWhatTheServerSent() throws Exception {
		ApiServer s = AppDriver.freshServer();
		synchronized (s.state()) {
			// The first seeded account is made paid before launch, so the login's sync sees it as
			// paid.
			s.state().accounts.get(0).paid = true;
		}
		app.launch();
		app.settle();
		// The intro screen may or may not come first on a launch; it is clicked through only when
		// shown.
		if (app.current instanceof pt.taltero.adlabdealer.activities.IntroActivity)
			app.click(R.id.btn_intro_continue).settle();
		app.type(R.id.username_edit_text, AppDriver.SEEDED_USER).type(R.id.password_edit_text, AppDriver.SEEDED_PASSWORD).click(R.id.login_button);
		// The progress bar has 20 s to appear after the login click, before the sync is waited on.
		assertTrue("progress screen", waitFor(() -> app.view(R.id.progressBar2) != null && app.view(R.id.progressBar2).isShown(), 20000));
		app.settle(3000, 60000);

		State st = s.state();
		// Expected PAACategory rows: each type, each category, and one per category listed by a
		// make; for example 2 types, 3 categories and makes listing 2 and 1 give 8.
		int pics = 0, attrs = 0, fields = 0, cats = st.types.size() + st.categories.size();
		for (State.Make m : st.makes) cats += m.categories.size();
		// Keys are email plus ad id, so repeat leads from one sender on one ad count as one
		// conversation, matching one lead row each.
		Set<String> conversations = new HashSet<>(), unanswered = new HashSet<>();
		int replies = 0;
		for (State.Ad ad : st.adsOf(42)) {
			pics += ad.photos.size();
			attrs += ad.attrs.size();
			for (State.Lead l : st.leadsOf(ad)) {
				conversations.add(l.email + ad.id);
				if (!l.replied) unanswered.add(l.email + ad.id);
				// A lead with a reply is expected as 2 lead_reply rows and one without as 1; 3
				// leads with one replied give 4.
				replies += l.replied ? 2 : 1;
			}
		}
		for (State.Group g : st.groups) fields += g.fields.size();
		// The dashboard shows the ad count followed by " ADS" and, below, the number of unanswered
		// conversations.
		assertEquals(st.adsOf(42).size() + " ADS", ((TextView) app.view(R.id.tv_ads_count)).getText().toString());
		assertEquals("" + unanswered.size(), ((TextView) app.view(R.id.tv_leads)).getText().toString());
		assertEquals(st.adsOf(42).size(), count("Ad", null));
		assertEquals(pics, count("AdPics", null));
		assertEquals(attrs, count("AdAttr", null));
		assertEquals(cats, count("PAACategory", null));
		assertEquals(st.groups.size(), count("PAAGroup", null));
		assertEquals(fields, count("PAAField", null));
		assertEquals(st.sequences.size(), count("PAASequence", null));
		// Other combo values must be stored when the sync ends, but cities may arrive later, so
		// their count is polled for up to 10 s.
		assertTrue(count("PAACombo", "data_type <> ?", "city_name") > 0);
		assertTrue(waitFor(() -> count("PAACombo", "data_type = ?", "city_name") == st.cities.size(), 10000));
		assertEquals(conversations.size(), count("lead", null));
		assertEquals(replies, count("lead_reply", null));
		// Exactly one Request row with key "dashboard" must exist after the login sync.
		assertEquals(1, count("Request", "key = ?", "dashboard"));
	}

	@Test
	public void drawerSyncBringsServerChangesAndKeepsTheCities() throws Exception {
		ApiServer s = AppDriver.freshServer();
		app.loginPaid(s);
		synchronized (s.state()) {
			State.Attr model = s.state().ads.get(1).attrs.get("model");
			model.value = model.friendly = "RAV4 Plug-in";
			// One ad's model is renamed and another is deleted on the server after login, so only
			// the drawer sync can bring these changes.
			s.state().ads.get(2).deleted = true;
		}
		app.drawer(10);
		// The drawer item opened with 10 must show a ProgressDialog; it is captured at once so its
		// dismissal can be awaited.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof ProgressDialog);
		assertTrue("dialog dismissed", waitFor(() -> !d.isShowing(), 30000));
		int cities = s.state().cities.size();
		// After the drawer sync ends, the city combos must again match the server's city count.
		assertTrue("cities back", waitFor(() -> count("PAACombo", "data_type = ?", "city_name") == cities, 10000));

		app.drawer(3);
		String texts = String.join("|", app.texts());
		// The list opened with drawer(3) must show the renamed model and no longer show "Clio".
		assertTrue(texts, texts.contains("Toyota RAV4 Plug-in"));
		assertFalse(texts, texts.contains("Clio"));
	}

	@Test
	public void aFailedFormsReplyAtLoginLeavesTheCatalogueDue() throws Exception {
		ApiServer s = AppDriver.freshServer();
		synchronized (s.state()) {
			// A non-numeric typeId on one fuel value breaks the forms reply at login: categories
			// are still stored, no fields are, and no catalogue sync date is saved.
			s.state().comboTables.get("fuel").get(0).typeId = "x";
		}
		app.loginPaid(s);
		assertTrue(count("PAACategory", null) > 0);
		assertEquals(0, count("PAAField", null));
		assertEquals("", paaSyncDate());
	}

	@Test
	public void drawerSyncWithFailedCatalogueRepliesKeepsTheStoredOnes() throws Exception {
		ApiServer s = AppDriver.freshServer();
		app.loginPaid(s);
		int fields = count("PAAField", null), cities = s.state().cities.size();
		// A clean login stores a catalogue sync date.
		assertFalse(paaSyncDate().isEmpty());
		synchronized (s.state()) {
			s.state().comboTables.get("fuel").get(0).typeId = "x";
		}
		drawerSync();
		// The drawer sync with a broken forms reply keeps the fields already stored.
		assertEquals(fields, count("PAAField", null));
		assertEquals(cities, count("PAACombo", "data_type = ?", "city_name"));

		synchronized (s.state()) {
			// With a bad city as well, the stored cities are still kept, but the sync date is
			// cleared so the next login fetches the catalogue again.
			s.state().cities.get(0).typeId = "x";
		}
		drawerSync();
		assertEquals(cities, count("PAACombo", "data_type = ?", "city_name"));
		assertEquals("the next login syncs the catalogue again", "", paaSyncDate());
	}

	private void drawerSync() {
		app.drawer(10);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue("dialog dismissed", waitFor(() -> !d.isShowing(), 30000));
		// Settling after the dismissal lets work the sync posted to the main thread run before the
		// test reads rows.
		app.settle();
	}

	/**
	 * Returns "" when the key is absent; the tests read "" as the catalogue being due.
	 */
	private static String paaSyncDate() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("pt.taltero.adlabdealer", Context.MODE_PRIVATE)
				.getString("pt.taltero.adlabdealer.paalastsyncdate", "");
	}

	@Test
	public void leadsTimerStartsAgainAfterLogout() throws Exception {
		ApiServer s = AppDriver.freshServer();
		app.loginPaid(s);
		// The cookie is read before logout because the leads timer is restarted with it
		// afterwards.
		String cookie = OnDashboard.cookie();
		app.drawer(9);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.settle();
		// The positive button of the dialog from drawer(9) must leave no lead rows.
		assertEquals(0, count("lead", null));

		// what SyncFragment2 does once the next login's sync ends; the leads timer runs at once
		SyncCron.getInstance().leads_cron(cookie, app.current.getApplicationContext());
		// Leads must come back within 10 s of restarting the timer with the saved cookie.
		assertTrue("leads synced again", waitFor(() -> count("lead", null) > 0, 10000));
	}

	/**
	 * With where null every row is counted. closeDatabase runs in finally, so the shared helper is
	 * released even when the query throws.
	 */
	static int count(String table, String where, String... args) {
		AdlabdealerSqlHelper h = AdlabdealerSqlHelper.getInstance(RuntimeEnvironment.getApplication());
		try {
			return (int) DatabaseUtils.queryNumEntries(h.openDatabase(), table, where, args);
		} finally {
			h.closeDatabase();
		}
	}
}
