/*
 * Robolectric tests of the leads inbox and of one ad's contact list, each starting from the inbox
 * opened by openInbox. row, tap, network and text are package-level static helpers that
 * LeadConversationTest also uses. row searches each visible row's view tree with has for a
 * TextView whose text matches exactly; tap clicks that row through the ListView's item-click path
 * and settles; network swaps the shadowed active NetworkInfo. The tests read badges and dates from
 * row views and change the stub server's State between refreshes.
 */
package pt.taltero.adlabdealer.leads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

import pt.taltero.adlabdealer.AppDriver;
import pt.taltero.adlabdealer.OnDashboard;
import pt.taltero.adlabdealer.R;
import stubserver.State;

/** Job 30: the leads inbox (one row per ad) and one ad's leads (one row per buyer e-mail). */
@RunWith(RobolectricTestRunner.class)
public class LeadsTest extends OnDashboard {

	/** Opens the inbox from the dashboard's "leads" circle. */
	@Before
	public void openInbox() {
		app.click(R.id.layout_circle_leads).settle();
	}

	/** The row of the list that shows the text. */
	static View row(AppDriver app, int listId, String text) {
		// Only attached children are searched, so a row scrolled out of the list is not found; the
		// error then lists every text on screen.
		ListView lv = app.view(listId);
		for (int i = 0; i < lv.getChildCount(); i++)
			if (has(lv.getChildAt(i), text))
				return lv.getChildAt(i);
		throw new AssertionError(text + " not in " + app.texts());
	}

	static void tap(AppDriver app, int listId, String text) {
		ListView lv = app.view(listId);
		View row = row(app, listId, text);
		// getPositionForView turns the child into its adapter position, which differs from the
		// child index once the list has scrolled.
		int pos = lv.getPositionForView(row);
		// performItemClick calls the list's OnItemClickListener with the row, its position and the
		// adapter's item id.
		lv.performItemClick(row, pos, lv.getItemIdAtPosition(pos));
		app.settle();
	}

	/** Sets the active network (null = offline) and returns the one before. */
	static NetworkInfo network(AppDriver app, NetworkInfo info) {
		// The previous network is read before the new one is set, so passing it back later
		// restores the original state, null included.
		ConnectivityManager cm = app.current.getSystemService(ConnectivityManager.class);
		NetworkInfo was = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(info);
		return was;
	}

	static String text(View row, int id) {
		TextView t = row.findViewById(id);
		// A TextView that is not visible counts as an empty string, so a hidden unread badge reads
		// as empty.
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
	}

	private static boolean has(View v, String text) {
		// Depth-first search that returns true as soon as any TextView in the tree has exactly
		// this text; partial matches do not count.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (has(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	@Test
	public void inboxThenOneAdsLeads() {
		// The inbox has one row per ad, five in the seeded state; the first ad's badge reads 2 and
		// the other ad's badge is hidden.
		assertEquals(5, ((ListView) app.view(R.id.lv_leads)).getCount());
		assertEquals("2", text(row(app, R.id.lv_leads, "BMW 320d"), R.id.tv_unread_replies));
		assertEquals("", text(row(app, R.id.lv_leads, "Toyota RAV4 Hybrid"), R.id.tv_unread_replies));

		tap(app, R.id.lv_leads, "BMW 320d");
		assertEquals("€ 24500", ((TextView) app.view(R.id.tv_ad_price)).getText().toString());
		assertEquals("2", ((TextView) app.view(R.id.msg_counter)).getText().toString());
		assertEquals(2, ((ListView) app.view(R.id.list_ad_contacts)).getCount());
		// The expected day is the lead's senton converted by State.time and formatted as
		// yyyy-MM-dd in the default locale and time zone.
		String day = new SimpleDateFormat("yyyy-MM-dd").format(State.time(server.state().leads.get(1).senton));
		assertEquals(day, text(row(app, R.id.list_ad_contacts, "Ana Costa"), R.id.tv_ad_date));
	}

	@Test
	public void refreshGroupsByEmailAndAdAndCountsUnanswered() {
		ListView lv = app.view(R.id.lv_leads);
		// Binding the second ad's row into the view made for the first checks that a reused view
		// drops the old badge.
		View bmw = lv.getAdapter().getView(lv.getPositionForView(row(app, R.id.lv_leads, "BMW 320d")), null, lv);
		View reused = lv.getAdapter().getView(lv.getPositionForView(row(app, R.id.lv_leads, "Toyota RAV4 Hybrid")), bmw, lv);
		assertEquals("", text(reused, R.id.tv_unread_replies));

		message(server, 5010, 1002, "Ana Costa", "ana.costa@example.com", "Still for sale?");
		message(server, 5011, 1001, "John Smith", "john+cars@example.org", "Still for sale?");
		// While offline, the refresh only shows the no_net_activate toast and the first ad's count
		// stays at 2.
		NetworkInfo net = network(app, null);
		app.menu(R.id.action_refresh);
		assertEquals(app.current.getString(R.string.no_net_activate), ShadowToast.getTextOfLatestToast());
		assertEquals("2", text(row(app, R.id.lv_leads, "BMW 320d"), R.id.tv_unread_replies));

		network(app, net);
		app.menu(R.id.action_refresh);
		// Online, the refresh takes in both seeded messages: the first ad rises to 3 and the other
		// ad shows its first unread count.
		assertEquals(app.current.getString(R.string.sync_done), ShadowToast.getTextOfLatestToast());
		assertEquals("3", text(row(app, R.id.lv_leads, "BMW 320d"), R.id.tv_unread_replies));
		assertEquals("1", text(row(app, R.id.lv_leads, "Toyota RAV4 Hybrid"), R.id.tv_unread_replies));

		tap(app, R.id.lv_leads, "BMW 320d");
		assertEquals("3", ((TextView) app.view(R.id.msg_counter)).getText().toString());
		// Three unread yet still two contacts, so the new message joins an existing buyer's row
		// instead of adding one.
		assertEquals(2, ((ListView) app.view(R.id.list_ad_contacts)).getCount());
	}

	/** After a refresh the empty state shows only while the list is empty. */
	@Test
	public void refreshShowsTheEmptyStateOnlyWhileThereAreNoLeads() {
		// All leads are cleared under the state's lock before refreshing, so the list comes back
		// empty with the empty-state text shown.
		synchronized (server.state()) {
			server.state().leads.clear();
		}
		app.menu(R.id.action_refresh);
		assertEquals(0, ((ListView) app.view(R.id.lv_leads)).getCount());
		assertTrue(app.view(R.id.empty_tv).isShown());

		// One seeded message brings the list back to one row, and both empty-state views must then
		// be hidden.
		message(server, 5010, 1002, "Ana Costa", "ana.costa@example.com", "Still for sale?");
		app.menu(R.id.action_refresh);
		assertEquals(1, ((ListView) app.view(R.id.lv_leads)).getCount());
		assertFalse(app.view(R.id.empty_iv).isShown());
		assertFalse(app.view(R.id.empty_tv).isShown());
	}
}
