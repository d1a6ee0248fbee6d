package pt.taltero.adlabdealer.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import pt.taltero.adlabdealer.OnDashboard;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.activities.PaaActivity;
import pt.taltero.adlabdealer.services.PublishAdsService;
import pt.taltero.adlabdealer.sqlite.AdAttrSql;
import pt.taltero.adlabdealer.sqlite.AdSql;
import stubserver.State;

/** Job 26: the queue of ads waiting to be sent, retry, and the two ways to settle a conflict (carried out by PublishAdsService). */
@RunWith(RobolectricTestRunner.class)
public class SyncQueueTest extends OnDashboard {

	State.Ad toyota;
	int local;

	/** Edits the synced Toyota (1002) on the phone and publishes the edit, as PaaActivity does. */
	@Before
	public void editAnAd() {
		runPublishService();
		AdSql sql = new AdSql(RuntimeEnvironment.getApplication());
		sql.open();
		local = sql.getAd(1002).getInternal_id();
		sql.setEdited(local);
		sql.setReadyToSync(local, true);
		sql.close();
		AdAttrSql attrs = new AdAttrSql(RuntimeEnvironment.getApplication());
		attrs.open();
		attrs.updateAdAttr("RAV4 Plug-in", "RAV4 Plug-in", "model", local);
		attrs.close();
		toyota = serverAd(server, 1002);
	}

	/** Runs PublishAdsService once if the app started it, as the platform would, and waits for the queue to show `until`. */
	private void runPublishService(String... until) {
		Intent i, publish = null;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (i.getComponent().getClassName().equals(PublishAdsService.class.getName()))
				publish = i;
		if (publish != null)
			Robolectric.buildService(PublishAdsService.class, publish).create().startCommand(0, 1);
		long end = System.currentTimeMillis() + 20000;
		do
			app.settle(500, 5000);
		while (!app.texts().containsAll(List.of(until)) && System.currentTimeMillis() < end);
		assertTrue(app.texts().toString(), app.texts().containsAll(List.of(until)));
	}

	/** The website changed the ad since the phone's copy: the upload stops with a conflict. */
	private void conflict() {
		synchronized (server.state()) {
			toyota.lastEdited = State.date(System.currentTimeMillis() - 60000);
		}
		app.click(R.id.layout_circle_sync).settle();
		assertTrue(app.texts().containsAll(List.of("1 ads to sync", "Toyota RAV4 Hybrid", "Queued")));
		shadowOf(app.current).clickMenuItem(R.id.action_sync_all);
		runPublishService("Conflict");
		app.click(R.id.conflict_ad_button).settle();
		assertTrue(app.texts().containsAll(List.of("Which version should be kept?", "The app version", "The website version")));
	}

	@Test
	public void websiteVersionIsKept() {
		conflict();
		String website = toyota.lastEdited;
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		runPublishService("0 ads to sync", "There are no ads waiting to sync.");
		assertFalse(localAd(local).isEdited());
		assertEquals(website, toyota.lastEdited);
		assertEquals("RAV4 Hybrid", toyota.attrs.get("model").value);
	}

	@Test
	public void appVersionIsSent() {
		conflict();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		app.settle();
		// the row shows the ad as now queued, no longer in conflict
		assertTrue(app.texts().contains("Queued"));
		assertFalse(app.texts().contains("Conflict"));
		runPublishService("0 ads to sync");
		assertFalse(localAd(local).isEdited());
		assertEquals("RAV4 Plug-in", toyota.attrs.get("model").value);
	}

	/** An ad parked after failed uploads shows "Pending" and is sent again on Sync; the empty queue then links to a new ad (P11). */
	@Test
	public void pendingAdIsRetried() {
		AdSql sql = new AdSql(RuntimeEnvironment.getApplication());
		sql.open();
		sql.setState(local, 2);
		sql.close();
		app.click(R.id.layout_circle_sync).settle();
		assertTrue(app.texts().containsAll(List.of("Toyota RAV4 Hybrid", "Pending")));
		app.click(R.id.sync_ad_button);
		runPublishService("0 ads to sync", "There are no ads waiting to sync.", "Place an ad");
		assertEquals("RAV4 Plug-in", toyota.attrs.get("model").value);

		app.click(R.id.place_free_ad_link);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PaaActivity.class.getName(), next.getComponent().getClassName());
	}
}
