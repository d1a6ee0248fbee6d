package pt.taltero.adlabdealer.promote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pt.taltero.adlabdealer.AppDriver;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.sqlite.AdSql;
import stubserver.ApiServer;

/** Job 29: rank the published ads by a statistic. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AdsStatsTest {

	ApiServer server;
	AppDriver app = new AppDriver();

	/** The text of view id in each row shown. */
	static List<String> column(ViewGroup list, int id) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
		return out;
	}

	/** Opens the drawer, taps the item at position and lets the drawer close as it draws. */
	static void drawer(AppDriver app, int position) {
		((DrawerLayout) app.view(R.id.drawer_layout)).openDrawer(Gravity.START);
		frames(app);
		((ListView) app.view(R.id.left_drawer)).performItemClick(null, position, position);
		frames(app);
		app.settle();
	}

	static void frames(AppDriver app) {
		View d = app.current.getWindow().getDecorView();
		Canvas c = new Canvas(Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			d.draw(c);
		}
	}

	@Before
	public void login() throws Exception {
		server = AppDriver.freshServer();
		app.loginPaid(server);
	}

	void sortBy(int which) {
		shadowOf(app.current).clickMenuItem(R.id.action_sort);
		app.settle(300, 3000);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		app.settle();
	}

	/** The column's numbers in list order, checked to run from high to low. */
	List<String> ranked(int id) {
		List<String> values = column(app.view(R.id.listpaa), id);
		for (int i = 1; i < values.size(); i++)
			assertTrue(values.toString(), Integer.parseInt(values.get(i - 1)) >= Integer.parseInt(values.get(i)));
		return values;
	}

	@Test
	public void rankByViewsThenByLeads() {
		app.click(R.id.tv_more_stats).settle();
		assertTrue(app.texts().contains("Top Views"));
		assertEquals(8, ranked(R.id.views_number).size());
		sortBy(4);
		assertTrue(app.texts().contains("Top Leads"));
		assertEquals("3", ranked(R.id.leads_clicks).get(0));
		assertEquals(8, ranked(R.id.leads_clicks).size());
	}

	/** C8: a re-sort lists the published ads as they are now: no draft, and no ad a sync removed. */
	@Test
	public void resortListsOnlyThePublishedAds() {
		AdSql sql = new AdSql(app.current);
		sql.open();
		sql.create_new_ad_paa(11, 1);
		sql.close();
		app.click(R.id.tv_more_stats).settle();
		synchronized (server.state()) {
			server.state().ads.get(2).deleted = true;
		}
		drawer(app, 10);
		sortBy(1);
		List<String> titles = column(app.view(R.id.listpaa), R.id.adTitle);
		assertEquals(titles.toString(), 7, titles.size());
		assertFalse(titles.contains("Renault Clio 1.2"));
		ranked(R.id.ad_prints);
	}
}
