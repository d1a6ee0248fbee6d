/*
 * Checks the sync building blocks directly, without screens: SyncUserAdsRunnableNew and
 * SyncUserLeadsRunnable are run on the test thread, and the Sql classes read JSON from Gson
 * JsonReaders built from strings. Before each test, a fresh stub server gets COOKIE as a session
 * of its first account, made paid. The Ad table is then emptied and one ads sync is run, so every
 * test starts with the server's ads stored. json() wraps a payload in the
 * {"error_code":0,"data":...} envelope the readers take. ends() runs an import on its own thread,
 * so a reader that never returns fails the test instead of hanging it.
 */
package pt.taltero.adlabdealer.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.taltero.adlabdealer.sync.SyncJobsTest.count;
import static pt.taltero.adlabdealer.AppDriver.waitFor;

import android.content.Context;
import android.os.Looper;

import com.google.gson.stream.JsonReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import pt.taltero.adlabdealer.AppDriver;
import pt.taltero.adlabdealer.models.Ad;
import pt.taltero.adlabdealer.sqlite.AdAttrSql;
import pt.taltero.adlabdealer.sqlite.AdSql;
import pt.taltero.adlabdealer.sqlite.LeadSql;
import pt.taltero.adlabdealer.sqlite.PAACategorySql;
import pt.taltero.adlabdealer.sqlite.PAAFieldSql;
import pt.taltero.adlabdealer.sqlite.PAAGroupSql;
import pt.taltero.adlabdealer.sqlite.PAASequenceSql;
import pt.taltero.adlabdealer.utils.Util;
import stubserver.ApiServer;
import stubserver.State;

/** The rules the syncs rest on: the ads task (the ads timer's task), the replies' error_code, the catalogue replies, and the pool's end signal. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {

	private static final String COOKIE = "rules";
	private final Context c = RuntimeEnvironment.getApplication();
	private ApiServer s;

	@Before
	public void signedInDealer() throws Exception {
		s = AppDriver.freshServer();
		synchronized (s.state()) {
			s.state().accounts.get(0).paid = true;
			s.state().sessions.put(COOKIE, s.state().accounts.get(0));
		}
		AdSql a = new AdSql(c);
		a.open();
		a.delete_all_ads();
		a.close();
		// run() is called directly, so the ads are stored before any test body starts.
		new SyncUserAdsRunnableNew(c, COOKIE).run();
	}

	@Test
	public void adsTaskFollowsTheServerButKeepsUnsentLocalEdits() {
		State st = s.state();
		AdSql a = new AdSql(c);
		a.open();
		// Ad 1001 is the local row of st.ads.get(0), as the checks below show: end date, position
		// and likes come from the server.
		Ad edited = a.getAd(1001);
		assertEquals(st.ads.get(0).endDate, Util.dateToString(edited.getEndDate()));
		assertEquals(st.ads.get(0).position, edited.getPage());
		assertEquals(st.ads.get(0).likes, edited.getLikes());
		AdAttrSql attrs = new AdAttrSql(c);
		attrs.open();
		attrs.updateAdAttr("LOCAL", "LOCAL", "model", edited.getInternal_id());
		// After the model is changed locally, the ad is marked edited, which should keep the next
		// sync from overwriting it.
		a.setEdited(edited.getInternal_id());
		synchronized (st) {
			st.ads.get(0).attrs.get("model").value = "SERVER";
			// The chained assignment sets both value and friendly; the title of ad 1002 is
			// expected to pick up the new model.
			st.ads.get(1).attrs.get("model").value = st.ads.get(1).attrs.get("model").friendly = "RAV4 Plug-in";
			st.ads.get(2).deleted = true;
		}
		new SyncUserAdsRunnableNew(c, COOKIE).run();

		// The server's "SERVER" value is ignored for the edited ad, and its title stays as it was,
		// while the other ads follow the server.
		assertEquals("LOCAL", attrs.getAdAttrs(edited.getInternal_id()).get("model").getValue());
		assertEquals(edited.getTitle(), a.getAd(1001).getTitle());
		assertTrue(a.getAd(1002).getTitle().contains("RAV4 Plug-in"));
		assertNull(a.getAd(1003));
		assertEquals(st.adsOf(42).size(), count("Ad", null));
		attrs.close();
		a.close();
	}

	@Test
	public void anErrorCodeBeforeTheDataStopsTheImport() throws Exception {
		int ads = count("Ad", null);
		AdSql a = new AdSql(c);
		a.open();
		// error_code "3" comes before data, so the import stops and the Ad count must stay
		// unchanged.
		a.createUserAdsFromReader(new JsonReader(new StringReader("{\"error_code\":\"3\",\"data\":{\"AdRecord\":[]}}")));
		a.close();
		assertEquals(ads, count("Ad", null));
		LeadSql l = new LeadSql(c);
		l.open();
		String lead = "{\"id\":1,\"ref_id\":1001,\"name\":\"A\",\"email\":\"a@b.c\",\"senton\":\"2026-12-01 10:00:00\",\"msg\":\"Hi\"}";
		// A numeric error_code of 0 lets the lead through, leaving exactly one lead row.
		l.createPaaLeadsFromReader(new JsonReader(new StringReader("{\"error_code\":0,\"data\":{\"leads\":[" + lead + "]}}")));
		assertEquals(1, count("lead", null));
		l.close();
		AppDriver.freshServer();
		// The new server has no session for this cookie, so the reply is an error and the stored
		// lead must survive.
		new SyncUserLeadsRunnable(c, "no-such-cookie").run();
		assertEquals("the server's error keeps the leads", 1, count("lead", null));
	}

	@Test
	public void aBadCatalogueValueSkipsOnlyItsObject() throws Exception {
		PAACategorySql cats = new PAACategorySql(c);
		cats.open();
		// a null or non-numeric id, and Makes sent before Categories
		String types = "\"Types\":[{\"id\":null,\"name\":\"Bad\"},{\"id\":1,\"name\":\"Cars\"}]";
		// The category with id "x" is bad and skipped, while SUV, which the make refers to, is
		// kept.
		String categories = "\"Categories\":[{\"id\":\"x\",\"name\":\"Bad\",\"type_id\":1},{\"id\":3,\"name\":\"SUV\",\"type_id\":1}]";
		// ends() bounds the import to 10 s, so a reader stuck on a bad value fails here instead of
		// blocking the test.
		assertTrue(ends(() -> cats.createPaaCatsFromReader(json("{" + types + ",\"Makes\":[{\"id\":77,\"name\":\"Kia\",\"categories\":[3]}]," + categories + "}"))));
		assertEquals(4, count("PAACategory", null));
		assertEquals(1, count("PAACategory", "label = ?", "SUV"));
		// a null category id of a make
		assertTrue(ends(() -> cats.createPaaCatsFromReader(json("{" + types + "," + categories
				+ ",\"Makes\":[{\"id\":77,\"name\":\"Kia\",\"categories\":[null,3]},{\"id\":78,\"name\":\"Seat\",\"categories\":[3]}]}"))));
		// A null among a make's categories drops that whole make (Kia), while the next make (Seat)
		// is still stored.
		assertEquals(0, count("PAACategory", "label = ?", "Kia"));
		assertEquals(1, count("PAACategory", "label = ?", "Seat"));
		cats.close();
	}

	@Test
	public void aFailedCatalogueReplyKeepsTheStoredRowsAndSaysSo() {
		PAAFieldSql forms = new PAAFieldSql(c);
		forms.open();
		String field = "{\"ID\":9,\"Label\":\"Fuel\",\"FieldName\":\"fuel\",\"Type\":\"ComboBox\",\"Values\":[{\"Label\":\"Diesel\",\"Value\":\"1\"}]}";
		// One group with one ComboBox field holding one value gives one row each in PAAGroup,
		// PAAField and PAACombo; the method returns true.
		assertTrue(forms.createPaaGroupsAndFieldsFromReader(json("{\"PAA_forms\":[{\"ID\":5,\"Title\":\"Engine\",\"Text\":\"About the engine\",\"Fields\":[" + field + "]}]}")));
		PAAGroupSql groups = new PAAGroupSql(c);
		groups.open();
		assertEquals("About the engine", groups.getPAAGroup(5).getText());
		groups.close();
		assertFalse(forms.createPaaGroupsAndFieldsFromReader(new JsonReader(new StringReader("{\"error_code\":\"3\"}"))));
		// Both failed replies, an error_code and a non-numeric group ID, return false and leave
		// the rows stored by the first reply untouched.
		assertFalse(forms.createPaaGroupsAndFieldsFromReader(json("{\"PAA_forms\":[{\"ID\":\"x\",\"Fields\":[" + field + "]}]}")));
		assertEquals(1, count("PAAGroup", null));
		assertEquals(1, count("PAAField", null));
		assertEquals(1, count("PAACombo", null));

		PAASequenceSql seqs = new PAASequenceSql(c);
		seqs.open();
		assertTrue(seqs.createPaaSeqsFromReader(json("{\"PAA_sequence\":[{\"TypeID\":1,\"CatID\":3,\"FormIDs\":[\"5\"]}]}")));
		// A bad second entry makes the whole reply fail: the pair (1, 3) still maps to "5", not
		// "6".
		assertFalse(seqs.createPaaSeqsFromReader(json("{\"PAA_sequence\":[{\"TypeID\":1,\"CatID\":3,\"FormIDs\":[\"6\"]},{\"TypeID\":\"x\"}]}")));
		assertEquals("5", seqs.getPAASequenceIds(1, 3));
		seqs.close();

		// a bad city after a full batch of 100
		StringBuilder cities = new StringBuilder("{\"Cities\":{\"FieldName\":\"city_name\",\"Values\":[");
		// 101 cities plus Porto make 102 values, so a bad last value falls after the first full
		// batch of 100.
		for (int i = 0; i < 101; i++)
			cities.append("{\"Label\":\"City ").append(i).append("\",\"Value\":\"").append(i).append("\"},");
		assertTrue(forms.createCitiesFromReader(json(cities + "{\"Label\":\"Porto\",\"Value\":\"200\"}]}}")));
		// When the bad city comes after 101 good ones, the call returns false and the 102 cities
		// stored before stay as they were.
		assertFalse(forms.createCitiesFromReader(json(cities + "{\"Label\":\"Porto\",\"TypeID\":\"x\"}]}}")));
		assertEquals(102, count("PAACombo", "data_type = ?", "city_name"));
		forms.close();
	}

	private static JsonReader json(String data) {
		// The data goes after error_code, in the same order as the real replies used above.
		return new JsonReader(new StringReader("{\"error_code\":0,\"data\":" + data + "}"));
	}

	/** Runs an import on another thread; false when it has not ended within 10 s (it is then left running). */
	private static boolean ends(Runnable r) throws InterruptedException {
		Thread t = new Thread(r);
		// A daemon thread left running after a failed join does not keep the JVM from exiting.
		t.setDaemon(true);
		t.start();
		t.join(10000);
		return !t.isAlive();
	}

	@Test
	public void poolReportsTheEndOnceAfterEveryTask() {
		// Twenty rounds of 200 tasks make a missed or doubled end signal likely to show.
		for (int round = 0; round < 20; round++) {
			AtomicInteger done = new AtomicInteger(), finishes = new AtomicInteger();
			ArrayList<Runnable> tasks = new ArrayList<>();
			for (int i = 0; i < 200; i++)
				tasks.add(done::incrementAndGet);
			new ThreadPoolManager(tasks, new ThreadPoolManager.IThreadPoolFinish() {
				public void onExecuteFinish() {
					finishes.incrementAndGet();
				}

				public void onExecuteUpdate(int progress) {
				}
			}).executeAll();
			// The waitFor result is not checked. The sleep leaves time for a late second finish,
			// and idling the main looper runs anything posted to it before the count is checked.
			waitFor(() -> finishes.get() > 0 && done.get() == 200, 5000);
			AppDriver.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			// onExecuteFinish must fire exactly once per executeAll.
			assertEquals("round " + round, 1, finishes.get());
		}
	}
}
