package pt.taltero.adlabdealer.promote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import pt.taltero.adlabdealer.OnDashboard;
import pt.taltero.adlabdealer.R;

/** Job 29: rank the published ads by a statistic. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AdsStatsTest extends OnDashboard {

	/** The text of view id in each row shown. */
	static List<String> column(ViewGroup list, int id) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
		return out;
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
		draft();
		app.click(R.id.tv_more_stats).settle();
		synchronized (server.state()) {
			server.state().ads.get(2).deleted = true;
		}
		app.drawer(10);
		sortBy(1);
		List<String> titles = column(app.view(R.id.listpaa), R.id.adTitle);
		assertEquals(titles.toString(), 7, titles.size());
		assertFalse(titles.contains("Renault Clio 1.2"));
		ranked(R.id.ad_prints);
	}
}
