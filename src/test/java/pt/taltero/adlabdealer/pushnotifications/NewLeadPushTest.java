/*
 * Follows a push end to end. Login sends a registration token that the server stores against the
 * user id, and a delivered GCM message starts GcmIntentService, which may post a notification.
 * Tapping that notification opens a leads screen, and logout removes the token. token and
 * registered poll the server state, because registration happens off the test thread. push clears
 * notifications, delivers a bundle, runs the started service by hand, and returns the notification
 * under the service's id.
 */
package pt.taltero.adlabdealer.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Map;

import pt.taltero.adlabdealer.AppDriver;
import pt.taltero.adlabdealer.OnDashboard;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.fragments.LeadRepliesFragment;
import pt.taltero.adlabdealer.fragments.LeadsAdFragment;
import pt.taltero.adlabdealer.sqlite.LeadSql;
import stubserver.ApiServer;

/** Job 32: the push registration, a new-lead message turned into a notification, and its tap. */
@RunWith(RobolectricTestRunner.class)
public class NewLeadPushTest {

	final AppDriver app = new AppDriver();

	/** The registration id the server holds for the user (0 = not yet logged in), once the app has sent it. */
	private static String token(ApiServer server, int userId) {
		// Checks up to 100 times, sleeping 50 ms after each miss, so it gives up after about five
		// seconds and returns null.
		for (int i = 0; i < 100; i++, AppDriver.sleep(50))
			synchronized (server.state()) {
				for (Map.Entry<String, Integer> e : server.state().devices.entrySet())
					if (e.getValue() == userId)
						return e.getKey();
			}
		return null;
	}

	private static boolean registered(ApiServer server, String token) {
		// Returns false as soon as the token is gone, and true only if it stays through every
		// check, which takes about five seconds.
		for (int i = 0; i < 100; i++, AppDriver.sleep(50))
			synchronized (server.state()) {
				if (!server.state().devices.containsKey(token))
					return false;
			}
		return true;
	}

	/** The push service delivers the data to the device; the receiver's service runs; returns the notification shown, or null. */
	private static Notification push(String token, String... keyValues) {
		NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		// Earlier notifications are cancelled, so a null result means this message posted nothing.
		nm.cancelAll();
		Bundle data = new Bundle();
		// keyValues alternate key and value, so they must come in pairs.
		for (int i = 0; i < keyValues.length; i += 2)
			data.putString(keyValues[i], keyValues[i + 1]);
		GoogleCloudMessaging.deliver(RuntimeEnvironment.getApplication(), token, data);
		// Running the main looper lets the delivery start the receiver's service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent i;
		// Started services are taken in order until the one for GcmIntentService.
		do {
			i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!i.getComponent().getClassName().equals(GcmIntentService.class.getName()));
		// The service is built and onHandleIntent is called on this thread, so any notification
		// exists when this returns.
		Robolectric.buildIntentService(GcmIntentService.class, i).create().get().onHandleIntent(i);
		return shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID);
	}

	private static Notification newLead(String token, String text, int adId, int leadId) {
		// A new-lead message is the "new_lead" kind followed by its text, with the ad and lead ids
		// as decimal strings. The notification's text is that text alone.
		return push(token, "message", "new_lead%%%%0%%%%" + text, "ad_id", "" + adId, "lead_id", "" + leadId);
	}

	private void tap(Notification n) throws Exception {
		n.contentIntent.send();
		app.settle();
	}

	/**
	 * Waits up to 10 seconds for the lead to appear in the local database, with a fresh LeadSql
	 * opened and closed on each try.
	 */
	private static boolean storedSoon(int leadId) {
		return AppDriver.waitFor(() -> {
			LeadSql sql = new LeadSql(RuntimeEnvironment.getApplication());
			sql.open();
			boolean found = sql.getLeadAndAd(leadId) != null;
			sql.close();
			return found;
		}, 10000);
	}

	@Test
	public void newLeadNotificationOpensItsConversationAndLogoutUnregisters() throws Exception {
		ApiServer server = AppDriver.freshServer();
		app.loginPaid(server);
		// The id of the logged-in dealer on the server, under which the token appears after login.
		String token = token(server, 42);
		assertNotNull("the server knows the dealer's device", token);

		// Lead 5020 on ad 1001 is added to the server before the push, so the lead refresh the
		// service starts can store it.
		OnDashboard.message(server, 5020, 1001, "Eva Dias", "eva@example.com", "Is the BMW still for sale?");
		Notification n = newLead(token, "New question from Eva Dias", 1001, 5020);
		assertEquals("New question from Eva Dias", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(app.current.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
		assertTrue("the service refreshes the leads", storedSoon(5020));

		tap(n);
		// The tap opens that lead's reply screen, showing its message.
		assertTrue(app.content() instanceof LeadRepliesFragment);
		assertTrue(app.texts().contains("Is the BMW still for sale?"));

		// Drawer entry 9 asks to confirm logout, and the positive button confirms it.
		app.drawer(9);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.settle();
		assertFalse("logout drops the device", registered(server, token));
	}

	@Test
	public void onlyNewLeadMessagesWithNumericIdsNotify() throws Exception {
		ApiServer server = AppDriver.freshServer();
		// The app is launched without logging in, so the token is found under user 0.
		app.launch();
		app.settle();
		String token = token(server, 0);
		String lead = "new_lead%%%%0%%%%New question";
		// Each of these posts no notification: a deleted or send-error message type, a message of
		// another kind, a non-numeric lead id, a missing lead id, or no message at all.
		assertNull(push(token, "message_type", GoogleCloudMessaging.MESSAGE_TYPE_DELETED, "message", lead, "ad_id", "1001", "lead_id", "5003"));
		assertNull(push(token, "message_type", GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR, "message", lead, "ad_id", "1001", "lead_id", "5003"));
		assertNull(push(token, "message", "new_reply%%%%0%%%%New reply", "ad_id", "1001", "lead_id", "5003"));
		assertNull(push(token, "message", lead, "ad_id", "1001", "lead_id", "5003x"));
		assertNull(push(token, "message", lead, "ad_id", "1001"));
		assertNull(push(token, "ad_id", "1001", "lead_id", "5003"));
	}

	@Test
	public void notificationOfALeadMergedIntoItsAuthorsFirstOpensTheAdsLeads() throws Exception {
		ApiServer server = AppDriver.freshServer();
		app.loginPaid(server);
		Notification n = newLead(token(server, 42), "Ana Costa asked again", 1001, 5002);
		tap(n);
		// Lead 5002 is merged into its author's first lead, so the tap opens the ad's leads list
		// rather than a conversation.
		assertTrue(app.content() instanceof LeadsAdFragment);
		assertTrue(app.texts().containsAll(Arrays.asList("BMW 320d", "Ana Costa", "John Smith")));
	}
}
