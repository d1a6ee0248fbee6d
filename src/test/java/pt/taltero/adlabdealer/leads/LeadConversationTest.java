/*
 * Robolectric tests of one lead conversation, run on the dashboard and stub server given by
 * OnDashboard. openConversation walks from the leads circle through the inbox and one ad's contact
 * list using LeadsTest's tap helper. reply, deleteConfirmed, stored and shown then act on that
 * screen. Where it can, each result is checked three ways: what the list shows, what the server's
 * State records and what LeadReplySql has stored on the device.
 */
package pt.taltero.adlabdealer.leads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pt.taltero.adlabdealer.leads.LeadsTest.network;
import static pt.taltero.adlabdealer.leads.LeadsTest.tap;

import android.app.AlertDialog;
import android.net.NetworkInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import pt.taltero.adlabdealer.OnDashboard;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.fragments.LeadRepliesFragment;
import pt.taltero.adlabdealer.models.LeadReply;
import pt.taltero.adlabdealer.sqlite.LeadReplySql;
import stubserver.State;

/** Job 31: read a lead conversation (marked read), reply to it and delete it. */
@RunWith(RobolectricTestRunner.class)
public class LeadConversationTest extends OnDashboard {

	/** Opens the buyer's conversation on the BMW from the dashboard's "leads" circle. */
	private void openConversation(String name) {
		// The circle opens the inbox; each tap settles the app, so the next list is ready before
		// it is searched.
		app.click(R.id.layout_circle_leads).settle();
		tap(app, R.id.lv_leads, "BMW 320d");
		tap(app, R.id.list_ad_contacts, name);
	}

	private void reply(String text) {
		// Types the text, presses reply and settles before the caller asserts.
		app.type(R.id.et_new_reply, text).click(R.id.reply_button).settle();
	}

	private void deleteConfirmed() {
		app.menu(R.id.action_remove);
		// The remove action asks for confirmation, and the positive button of the latest alert is
		// pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.settle();
	}

	private List<LeadReply> stored(int leadId) {
		// Opens its own LeadReplySql on the current activity and closes it after reading, so each
		// call sees what is stored at that moment.
		LeadReplySql sql = new LeadReplySql(app.current);
		sql.open();
		List<LeadReply> replies = sql.getAllRepliesFromLead(leadId);
		sql.close();
		return replies;
	}

	/** The messages the conversation list holds (the screen shows its last rows). */
	private List<String> shown() {
		ListView lv = app.view(R.id.lv_replies);
		List<String> msgs = new ArrayList<>();
		// Items come from the adapter through getItemAtPosition, not from child views, so rows
		// scrolled off screen are counted too.
		for (int i = 0; i < lv.getCount(); i++)
			msgs.add(((LeadReply) lv.getItemAtPosition(i)).getMsg());
		return msgs;
	}

	@Test
	public void readReplyAndDelete() {
		openConversation("Ana Costa");
		// Index 1 of the server's leads is the conversation opened; opening it must mark it
		// visited on the server and every stored reply of lead 5001 as viewed.
		State.Lead second = server.state().leads.get(1);
		assertTrue(shown().contains(second.msg));
		assertTrue(second.visited);
		for (LeadReply r : stored(5001))
			assertTrue(r.isViewed());

		reply("Saturday at 10 is fine.");
		assertTrue(shown().contains("Saturday at 10 is fine."));
		// The reply must reach the server as that lead's answer, not only appear in the list.
		assertEquals("Saturday at 10 is fine.", second.answer);

		// Two back presses return to the inbox, where a refresh must end with sync_done; reopening
		// must still show the reply.
		app.current.onBackPressed();
		app.current.onBackPressed();
		app.settle();
		app.menu(R.id.action_refresh);
		assertEquals(app.current.getString(R.string.sync_done), ShadowToast.getTextOfLatestToast());
		tap(app, R.id.lv_leads, "BMW 320d");
		tap(app, R.id.list_ad_contacts, "Ana Costa");
		assertTrue(shown().contains("Saturday at 10 is fine."));

		deleteConfirmed();
		// Deleting removes the opened buyer's row and keeps the other, leaves one lead on the
		// server for the first ad and clears lead 5001's stored replies.
		assertFalse(app.texts().contains("Ana Costa"));
		assertTrue(app.texts().contains("John Smith"));
		assertEquals(1, server.state().leadsOf(server.state().ads.get(0)).size());
		assertTrue(stored(5001).isEmpty());
	}

	@Test
	public void emptyRefusedAndOfflineRepliesAndDeletes() {
		openConversation("John Smith");
		State.Lead john = server.state().leads.get(2);
		// An empty reply must only produce the lead_no_text_to_reply toast.
		reply("");
		assertEquals(app.current.getString(R.string.lead_no_text_to_reply), ShadowToast.getTextOfLatestToast());

		// network(app, null) makes the app offline and returns the previous network, which is put
		// back right after.
		NetworkInfo net = network(app, null);
		reply("Offline answer");
		assertEquals(app.current.getString(R.string.no_net_activate), ShadowToast.getTextOfLatestToast());
		network(app, net);

		// Marking this lead deleted on the server, under the state's lock, makes both the next
		// reply and the delete end with something_wrong.
		synchronized (server.state()) {
			john.deleted = true;
		}
		reply("Late answer");
		assertEquals(app.current.getString(R.string.something_wrong), ShadowToast.getTextOfLatestToast());
		deleteConfirmed();
		assertEquals(app.current.getString(R.string.something_wrong), ShadowToast.getTextOfLatestToast());
		// After the failed delete the conversation stays open, lead 5003 keeps its one stored
		// reply and the server records no reply.
		assertTrue(app.content() instanceof LeadRepliesFragment);
		assertEquals(1, stored(5003).size());
		assertFalse(john.replied);
	}
}
