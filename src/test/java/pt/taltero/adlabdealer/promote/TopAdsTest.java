/*
 * Works the top-ad switches on the screen opened by drawer(5) before each test. After each toggle
 * it checks the credits line and the server's top flag. topSwitch finds a row by its title among
 * laid-out rows and fails listing the shown texts if the title is absent. toggle clicks and
 * settles. The last test checks that a refresh replaces the rows only once the main thread runs.
 */
package pt.taltero.adlabdealer.promote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import pt.taltero.adlabdealer.AppDriver;
import pt.taltero.adlabdealer.OnDashboard;
import pt.taltero.adlabdealer.R;

/** Job 28: top-ad switches and the credits they use. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class TopAdsTest extends OnDashboard {

	@Before
	public void openTopAds() {
		app.drawer(5);
	}

	String credits() {
		return ((TextView) app.view(R.id.tv_credits)).getText().toString();
	}

	SwitchCompat topSwitch(String title) {
		// Only child rows that are currently laid out are searched.
		RecyclerView list = app.view(R.id.lv_top_ads);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (((TextView) row.findViewById(R.id.tv_ad_title)).getText().toString().equals(title))
				return row.findViewById(R.id.sw_top);
		}
		throw new AssertionError(title + " not in " + app.texts());
	}

	void toggle(String title) {
		topSwitch(title).performClick();
		app.settle();
	}

	boolean top(int id) {
		// Reads the server-side top flag of the ad with this id.
		return serverAd(server, id).top;
	}

	@Test
	public void switchTopOnAndOff() {
		// The account starts with 3 credits, and one seeded ad is already top and labelled
		// "Included".
		assertEquals("3 credits available", credits());
		assertTrue(topSwitch("BMW 320d").isChecked());
		assertTrue(app.texts().contains("Included"));
		toggle("Toyota RAV4 Hybrid");
		// Switching an ad on uses one credit and sets its flag on the server. Switching it off
		// returns the credit and clears the flag.
		assertEquals("2 credits available", credits());
		assertTrue(topSwitch("Toyota RAV4 Hybrid").isChecked() && top(1002));
		toggle("Toyota RAV4 Hybrid");
		assertEquals("3 credits available", credits());
		assertFalse(topSwitch("Toyota RAV4 Hybrid").isChecked() || top(1002));
	}

	@Test
	public void noSwitchOnOnceTheCreditsRunOut() {
		// Three switch-ons spend the credits from 3 to 2 to 1 to 0.
		toggle("Toyota RAV4 Hybrid");
		toggle("Renault Clio 1.2");
		assertEquals("1 credit available", credits());
		toggle("Sailboat Bavaria 34");
		assertEquals("0 credits available", credits());
		// A fourth switch-on is refused with a toast, and neither the switch nor the server flag
		// changes.
		toggle("Lusitano Zeus");
		assertEquals("You have no top-ad credits left.", ShadowToast.getTextOfLatestToast());
		assertEquals("0 credits available", credits());
		assertFalse(topSwitch("Lusitano Zeus").isChecked() || top(1008));
	}

	@Test
	public void refreshReplacesTheRowsOnTheMainThread() {
		RecyclerView list = app.view(R.id.lv_top_ads);
		// The row count before the refresh, which must hold for up to 3000 ms while the reply is
		// pending.
		int rows = list.getAdapter().getItemCount();
		synchronized (server.state()) {
			// Ad 1002 is made inactive on the server, so the refreshed list has one row fewer.
			serverAd(server, 1002).userActive = false;
		}
		shadowOf(app.current).clickMenuItem(R.id.action_refresh);
		// the reply comes on OkHttp's thread while this, the main thread, still lays out and binds the shown rows
		assertTrue(AppDriver.staysOffUiThread(() -> list.getAdapter().getItemCount(), rows, 3000));
		// Settling runs the queued update on the main thread. After it the count drops by one and
		// that ad's title is gone.
		app.settle();
		assertEquals(rows - 1, list.getAdapter().getItemCount());
		assertFalse(app.texts().contains("Toyota RAV4 Hybrid"));
	}
}
