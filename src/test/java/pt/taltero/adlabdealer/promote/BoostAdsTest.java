/*
 * Checks the list of ads that sit past page 1 and can be boosted. Each test may change the fresh
 * server's state before logging in. boost taps a row's button and returns the toast it shows, and
 * pages reads the page column through AdsStatsTest.column. Server state is read and changed only
 * inside synchronized(server.state()).
 */
package pt.taltero.adlabdealer.promote;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static pt.taltero.adlabdealer.OnDashboard.serverAd;

import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import pt.taltero.adlabdealer.AppDriver;
import pt.taltero.adlabdealer.R;
import stubserver.ApiServer;
import stubserver.State;

/** Job 27: boost ads past the first page of the listings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class BoostAdsTest {

	/**
	 * Created anew in start for each test, while login is left to the test so it can change the
	 * server first.
	 */
	ApiServer server;
	AppDriver app = new AppDriver();

	@Before
	public void start() throws Exception {
		server = AppDriver.freshServer();
	}

	/** Taps Boost on the row at position and returns the toast. */
	String boost(int position) {
		// position is an index among the laid-out child rows, not an adapter position.
		ListView lv = app.view(R.id.lv_bump_ads);
		lv.getChildAt(position).findViewById(R.id.tv_bump).performClick();
		app.settle();
		return ShadowToast.getTextOfLatestToast();
	}

	List<String> pages() {
		return AdsStatsTest.column(app.view(R.id.lv_bump_ads), R.id.tv_ad_page);
	}

	@Test
	public void boostAnAdToTheFirstPage() {
		app.loginPaid(server);
		app.click(R.id.layout_circle_bump).settle();
		assertEquals(asList("Page 26", "Page 12", "Page 10", "Page 7", "Page 3"), pages());
		// Boosting row 1 puts ad 1003 at position 1 on the server. Its row shows "Page 1" until a
		// refresh drops it from the list.
		assertEquals("Ad boosted", boost(1));
		assertEquals(asList("Page 26", "Page 1", "Page 10", "Page 7", "Page 3"), pages());
		synchronized (server.state()) {
			assertEquals(1, serverAd(server, 1003).position);
		}
		app.menu(R.id.action_refresh);
		assertEquals(asList("Page 26", "Page 10", "Page 7", "Page 3"), pages());
	}

	/** P10: the list and the dashboard count go by the server's ads per page; the last ad of page 1 and stopped ads stay out. */
	@Test
	public void listsRunningAdsPastTheFirstPage() {
		synchronized (server.state()) {
			// With 30 ads per page, position 30 is the last ad of page 1 and stays out. Position
			// 31 opens page 2, the last row listed.
			server.state().settings.put("ads_perpage", "30");
			serverAd(server, 1002).position = 30;
			serverAd(server, 1007).position = 31;
		}
		app.loginPaid(server);
		List<String> dashboard = app.texts();
		// The dashboard count is the text just before its label.
		assertEquals("4", dashboard.get(dashboard.indexOf("Ads to boost") - 1));
		app.click(R.id.layout_circle_bump).settle();
		assertEquals(asList("Page 9", "Page 4", "Page 4", "Page 2"), pages());
	}

	@Test
	public void refusalsAreShownInWords() {
		app.loginPaid(server);
		app.click(R.id.layout_circle_bump).settle();
		assertEquals("Ad boosted", boost(0));
		// A second boost of the same row is refused with the premium message, and its page stays
		// at 1.
		assertEquals("Boosting needs a premium account.", boost(0));
		synchronized (server.state()) {
			// An end date one day in the past makes ad 1003 need renewal, so its boost is refused
			// with that message.
			serverAd(server, 1003).endDate = State.date(System.currentTimeMillis() - State.DAY);
		}
		assertEquals("This ad must be renewed before it can be boosted.", boost(1));
		assertEquals(asList("Page 1", "Page 12", "Page 10", "Page 7", "Page 3"), pages());
	}
}
