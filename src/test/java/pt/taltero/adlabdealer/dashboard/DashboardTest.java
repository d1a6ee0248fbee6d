/*
 * Each test starts on the seeded dealer's dashboard, logged in by OnDashboard's setup against a
 * fresh replacement server. It then taps through the app with the shared AppDriver and compares
 * what the screens show with the server's records, its dashboard JSON or the phone's ad table.
 * page() brings one dashboard card to the front and returns its shown view, and serverDashboard()
 * fetches the same dashboard data the app reads, with the app's own session cookie. Native
 * graphics mode lets the graph check and the screenshots draw real pixels.
 */
package pt.taltero.adlabdealer.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import pt.taltero.adlabdealer.OnDashboard;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.activities.PaaActivity;
import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.fragments.*;
import pt.taltero.adlabdealer.graph.LineGraph;
import pt.taltero.adlabdealer.models.Ad;
import pt.taltero.adlabdealer.models.Lead;
import pt.taltero.adlabdealer.sqlite.AdSql;
import stubserver.State;

/** Jobs 12 to 16: the dashboard, its status, trends and stats cards, and the support call. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardTest extends OnDashboard {

	@Test
	public void dashboardShowsTheAccountAndItsAds() {
		// The expected count is the number of server ads for owner 42, found by iterating what
		// adsOf returns.
		int ads = 0;
		for (State.Ad ad : server.state().adsOf(42))
			ads++;
		AppCompatActivity a = (AppCompatActivity) app.current;
		assertEquals("Santos Automóveis", a.getSupportActionBar().getTitle());
		// The badge is the count followed by " ADS", so 5 ads show as "5 ADS".
		assertEquals(ads + " ADS", text(a.findViewById(R.id.tv_ads_count)));
		ViewPager pager = app.view(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());

		// Tapping the count opens the manage list in the content frame, which must hold as many
		// ads as the server has for the dealer.
		app.click(R.id.tv_ads_count).settle();
		assertEquals(ListAdsManageFragment.class, app.content().getClass());
		assertEquals(ads, ((ListView) app.view(R.id.list_manage_ads)).getAdapter().getCount());
		// Back pops the list off the back stack and brings the dashboard fragment back.
		a.onBackPressed();
		app.settle();
		assertEquals(DashboardFragment.class, app.content().getClass());
		assertTrue(app.texts().contains("Statistics"));

		// the pages go with the dashboard they belong to: while it is replaced, no status card listens on
		AdSql asql = new AdSql(a);
		// The local ad table is emptied directly, not through the app's screens, so the next
		// dashboard that is built reads zero ads.
		asql.open();
		asql.delete_all_ads();
		asql.close();
		app.click(R.id.tv_ads_count).settle();
		// While the list replaces the dashboard, no receiver for AD_UPDATE_ACTION may be left
		// registered by the replaced status card.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("pt.taltero.adlabdealer.AD_UPDATE_ACTION")));
		a.onBackPressed();
		app.settle();
		// Rebuilt with no ads, the dashboard offers only two pages.
		assertEquals(2, ((ViewPager) app.view(R.id.pager)).getAdapter().getCount());
		// a dashboard first built with no ads shows all three cards once there are ads again
		draft();
		// After draft() adds one local ad, the trip to the list and back rebuilds the dashboard,
		// which must offer all three pages again.
		app.click(R.id.tv_ads_count).settle();
		a.onBackPressed();
		app.settle();
		assertEquals(3, ((ViewPager) app.view(R.id.pager)).getAdapter().getCount());

		// The new-ad link starts PaaActivity, which settle opens from the started intent.
		app.click(R.id.tv_new_ad).settle();
		assertEquals(PaaActivity.class, app.current.getClass());
	}

	/** Each circle's count is the number of entries of the list it opens (leads: the unread badges). */
	@Test
	public void statusCountsMatchTheListsTheyOpen() {
		AdSql asql = new AdSql(app.current);
		asql.open();
		List<Ad> ads = asql.getUserAds(0);
		// Marks the first three local ads edited; ad 0 stays not ready to sync (i > 0 is false)
		// while ads 1 and 2 become ready.
		for (int i = 0; i < 3; i++) {
			asql.setEdited(ads.get(i).getInternal_id());
			asql.setReadyToSync(ads.get(i).getInternal_id(), i > 0);
		}
		asql.close();
		// Going to the list and back rebuilds the dashboard, so its status card reads the changed
		// table.
		app.click(R.id.tv_ads_count).settle();
		app.current.onBackPressed();
		app.settle();

		View status = page(0);
		assertEquals("a moment ago", text(status.findViewById(R.id.tv_last_sync)));
		assertEquals(4, count(status, R.id.tv_leads));
		assertEquals(2, count(status, R.id.tv_sync));
		assertEquals(1, count(status, R.id.tv_active));
		// Each row holds the circle to tap, the count view it shows and the list view of the
		// screen it opens.
		int[][] circles = {{R.id.layout_circle_leads, R.id.tv_leads, R.id.lv_leads}, {R.id.layout_circle_bump, R.id.tv_bump, R.id.lv_bump_ads},
				{R.id.layout_circle_sync, R.id.tv_sync, R.id.listpaa}, {R.id.layout_circle_active, R.id.tv_active, R.id.list_manage_ads}};
		for (int[] c : circles) {
			// The status view is looked up again each time, since the back navigation rebuilds the
			// dashboard.
			status = page(0);
			int shown = count(status, c[1]);
			status.findViewById(c[0]).performClick();
			app.settle();
			ListView list = app.view(c[2]);
			int listed = list.getAdapter().getCount();
			// The leads circle counts unread messages, so the expected value sums getUnread over
			// all leads, e.g. leads with 2, 0 and 2 unread give 4.
			if (c[2] == R.id.lv_leads) {
				listed = 0;
				for (int i = 0; i < list.getAdapter().getCount(); i++)
					listed += ((Lead) list.getAdapter().getItem(i)).getUnread();
			}
			// The count view's resource name labels a failing circle.
			assertEquals(app.current.getResources().getResourceEntryName(c[1]), listed, shown);
			app.current.onBackPressed();
			app.settle();
		}
		assertTrue(app.current.getSharedPreferences("pt.taltero.adlabdealer", Context.MODE_PRIVATE)
				.contains("pt.taltero.adlabdealer.paalastsyncbumpdate"));
	}

	@Test
	public void trendsGraphIsDrawnFromTheServersNumbers() throws Exception {
		// The expected numbers come straight from the server, not from anything the app computed.
		JSONObject dash = serverDashboard();
		View trends = page(1);
		// week tab first, then the month tab
		for (int tab : new int[] {2, 1}) {
			// The week tab (values_tab_2) is shown first, so only the month pass taps a button.
			if (tab == 1)
				trends.findViewById(R.id.tv_last_month).performClick();
			int[][] values = new int[3][];
			// Series 1, 2 and 3 feed views, leads and phone clicks; each values string is
			// pipe-separated, e.g. "3|0|5" becomes [3, 0, 5].
			for (int s = 0; s < 3; s++)
				values[s] = ints(dash.getJSONObject("Trends").getJSONObject("" + (s + 1)).getString("values_tab_" + tab));
			// A card count is its series total, e.g. 3|0|5 shows 8.
			assertEquals(sum(values[0]), count(trends, R.id.tv_views));
			assertEquals(sum(values[1]), count(trends, R.id.tv_leads));
			assertEquals(sum(values[2]), count(trends, R.id.tv_phone_clicks));
			if (tab == 2) {
				// Saved for inspection only; nothing checks the file.
				app.screenshot("/tmp/i6-trends.png");
				trends.findViewById(R.id.layout_views).performClick();
				// With views selected, its line must pass through each inner point and no pixel
				// may carry the leads colour; the leads check mirrors this.
				assertPointsDrawn(trends, values[0], R.color.trends_views, R.color.trends_leads);
				trends.findViewById(R.id.layout_leads).performClick();
				assertPointsDrawn(trends, values[1], R.color.trends_leads, R.color.trends_views);
				trends.findViewById(R.id.layout_leads).performClick();
			}
		}
		ViewGroup columns = trends.findViewById(R.id.ll_select);
		// Tapping the fourth column (index 3) of the month tab shows that column's period label
		// and its single value in place of the total.
		columns.getChildAt(3).performClick();
		String[] labels = dash.getJSONObject("TrendsTabs").getJSONObject("1").getString("labels").split("\\|");
		assertEquals(labels[3], text(trends.findViewById(R.id.tv_period)));
		assertEquals(ints(dash.getJSONObject("Trends").getJSONObject("1").getString("values_tab_1"))[3], count(trends, R.id.tv_views));

		// The info button swaps the card for its explanation text, and closing it must bring the
		// graph back into view.
		trends.findViewById(R.id.img_info).performClick();
		app.settle();
		assertEquals("Views, messages and phone clicks over time.", text(page(1).findViewById(R.id.tv_info_text)));
		page(1).findViewById(R.id.btn_info_close).performClick();
		app.settle();
		assertTrue(page(1).findViewById(R.id.line_graph).isShown());
	}

	@Test
	public void statsRowsComeFromTheServer() throws Exception {
		JSONArray stats = serverDashboard().getJSONArray("Stats");
		View card = page(2);
		app.screenshot("/tmp/i6-stats.png");
		ViewGroup rows = card.findViewById(R.id.layout_stats_frame);
		// One row per Stats entry, in the same order.
		assertEquals(stats.length(), rows.getChildCount());
		for (int i = 0; i < stats.length(); i++) {
			JSONObject s = stats.getJSONObject(i);
			View row = rows.getChildAt(i);
			String var = s.getString("var");
			// A label is the value then the name, e.g. 12 and "views" give "12 views".
			assertEquals(s.getInt("value") + " " + s.getString("name"), text(row.findViewById(R.id.tv_label)));
			// A var of "-" shows no percent; otherwise "5" shows "5%".
			assertEquals(var.equals("-") ? "" : var + "%", text(row.findViewById(R.id.tv_percent)));
			// The "-" test comes first, so parseInt never sees it; 0 gives dash_equal, a positive
			// value dash_up, and "-3" gives dash_down.
			int arrow = var.equals("-") || Integer.parseInt(var) == 0 ? R.drawable.dash_equal : Integer.parseInt(var) > 0 ? R.drawable.dash_up : R.drawable.dash_down;
			// getCreatedFromResId tells which drawable resource the ImageView was given.
			assertEquals(arrow, shadowOf(((android.widget.ImageView) row.findViewById(R.id.iv_result)).getDrawable()).getCreatedFromResId());
		}
		card.findViewById(R.id.img_info).performClick();
		app.settle();
		assertEquals("Totals of the last 7 days, compared with the 7 days before.", text(page(2).findViewById(R.id.tv_info_text)));
		page(2).findViewById(R.id.btn_info_close).performClick();
		app.settle();
		// The more-stats link must open the per-ad stats list in the content frame.
		page(2).findViewById(R.id.tv_more_stats).performClick();
		app.settle();
		assertEquals(ListAdsStatsFragment.class, app.content().getClass());
	}

	@Test
	public void callActionDialsTheSupportPhone() {
		// The menu item is selected directly with no settle, so the next started intent is the one
		// this selection produced.
		app.current.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.action_call));
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+351 210 000 000", dial.getData().toString());

		// With no SIM the app must show the phone_not_av_error toast instead of dialing.
		shadowOf((TelephonyManager) app.current.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		app.current.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.action_call));
		assertEquals(app.current.getString(R.string.phone_not_av_error), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Draws the graph into a fresh bitmap, then checks the shown series through its pixels.
	 */
	private void assertPointsDrawn(View trends, int[] values, int colorRes, int hiddenRes) {
		LineGraph g = trends.findViewById(R.id.line_graph);
		Bitmap bm = Bitmap.createBitmap(g.getWidth(), g.getHeight(), Bitmap.Config.ARGB_8888);
		// The grid is turned off before drawing, so the pixels checked hold only what the series
		// draw.
		g.showHorizontalGrid(false);
		g.draw(new Canvas(bm));
		int color = app.current.getResources().getColor(colorRes), hidden = app.current.getResources().getColor(hiddenRes), max = 0;
		for (int v : values)
			max = Math.max(max, v);
		// r is 4 dp in pixels (12 at density 3) kept above and below, and h is the height left for
		// the values.
		float r = 4 * g.getResources().getDisplayMetrics().density, h = g.getHeight() - 2 * r;
		// the line passes through each point: the pixel holding it, or one above or below, has its colour
		for (int i = 1; i < values.length - 1; i++) {
			// Points spread evenly: 8 values on 700 px put point 2 at x 200; with h 300, r 12 and
			// max 10, a value of 5 sits at y 162, and Math.max(max, 1) avoids dividing by zero
			// when every value is 0.
			int x = (int) (i * g.getWidth() / (values.length - 1f)), y = (int) (r + h - values[i] * h / Math.max(max, 1));
			boolean drawn = false;
			// Loop bounds skip the first and last points; a pixel counts only if its RGB matches
			// and its alpha is at least 0x40, so faint edge pixels fail.
			for (int p : new int[] {bm.getPixel(x, y - 1), bm.getPixel(x, y), bm.getPixel(x, y + 1)})
				drawn |= (p & 0xFFFFFF) == (color & 0xFFFFFF) && p >>> 24 >= 0x40;
			assertTrue("point " + i + " of " + Arrays.toString(values), drawn);
		}
		// The hidden series' RGB must not appear anywhere, whatever the alpha.
		for (int x = 0; x < bm.getWidth(); x++)
			for (int y = 0; y < bm.getHeight(); y++)
				assertTrue((bm.getPixel(x, y) & 0xFFFFFF) != (hidden & 0xFFFFFF));
	}

	/** The view of the dashboard page at position (its card's shown child for the containers). */
	private View page(int position) {
		// Jumping without animation and settling lets the page's fragment be created and shown
		// before the search.
		ViewPager pager = app.view(R.id.pager);
		pager.setCurrentItem(position, false);
		app.settle();
		// The status card is the fragment itself, while the trends and stats containers hold their
		// shown card in performance_container.
		for (Fragment f : app.content().getChildFragmentManager().getFragments()) {
			if (f.getView() == null || !f.getView().isShown())
				continue;
			if (position == 0 && f instanceof StatusFragment)
				return f.getView();
			if (position == 1 && f instanceof TrendsFragmentContainer || position == 2 && f instanceof StatsFragmentContainer)
				return f.getChildFragmentManager().findFragmentById(R.id.performance_container).getView();
		}
		throw new AssertionError("no page " + position);
	}

	private JSONObject serverDashboard() throws Exception {
		// The app's cookie makes the server answer for the same session, and only the "data"
		// object is returned.
		try (InputStream in = new URL(Config.getDashboardUrlUrl(cookie())).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
		}
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private static int count(View root, int id) {
		// A non-numeric text makes parseInt throw, which fails the test.
		return Integer.parseInt(text(root.findViewById(id)));
	}

	private static int[] ints(String pipes) {
		// The pipe is escaped because split takes a regex; an empty string yields [""], which
		// makes parseInt throw.
		String[] p = pipes.split("\\|");
		int[] r = new int[p.length];
		for (int i = 0; i < p.length; i++)
			r[i] = Integer.parseInt(p[i]);
		return r;
	}

	private static int sum(int[] v) {
		int s = 0;
		for (int i : v)
			s += i;
		return s;
	}
}
