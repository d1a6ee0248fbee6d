/*
 * Runs PublishAdsService and PublishPhotosService directly against a fresh server after a paid
 * login. Local ads, attributes and photos are set up through the app's SQL helpers, as the form
 * would leave them. publishAds starts the ad service and waits until its isRunning flag clears,
 * and publishPhotos does the photo service's work on the test thread. The tests check what each
 * run leaves on both sides: server ids, edit and conflict flags, photo sync statuses, the main
 * photo and error counts. Two tests free the port and put a bare HttpServer there that answers
 * fixed JSON.
 */
package pt.taltero.adlabdealer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.taltero.adlabdealer.OnDashboard.localAd;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import pt.taltero.adlabdealer.AppDriver;
import pt.taltero.adlabdealer.OnDashboard;
import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.models.Ad;
import pt.taltero.adlabdealer.models.Ad_photo;
import pt.taltero.adlabdealer.sqlite.AdAttrSql;
import pt.taltero.adlabdealer.sqlite.AdPicsSql;
import pt.taltero.adlabdealer.sqlite.AdSql;
import pt.taltero.adlabdealer.utils.UtilJson;
import stubserver.ApiServer;
import stubserver.State;

/**
 * Jobs 24 and 25: PublishAdsService and PublishPhotosService against the replacement server, driven directly;
 * photos are decoded with real graphics, as in the start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublishServicesTest {

	/**
	 * The application context that every SQL helper opens with.
	 */
	private final Context c = RuntimeEnvironment.getApplication();
	/**
	 * Set by login, so it stays null in a test that never logs in.
	 */
	private ApiServer server;

	@Test
	public void newAdGoesUpWithItsPhotosAndMainPhoto() throws Exception {
		login();
		int iid = draft("Corolla", true, 2);
		// Started services are cleared first, so the next started service is the one the ad run
		// starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		publishAds();
		Ad ad = localAd(iid);
		// The run gives the local ad a server id above 0 and clears its edited flag. Its two
		// photos then wait, queued, for the photo service.
		assertTrue("server id stored", ad.getId() > 0);
		assertFalse(ad.isEdited());
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(PublishPhotosService.class.getName(), next.getComponent().getClassName());
		assertEquals(2, pics(iid, Ad_photo.STATUS_QUEUED));

		publishPhotos();
		JSONObject rec = serverAd(ad.getId());
		assertTrue(rec.getString("Title"), rec.getString("Title").contains("Corolla"));
		JSONArray photos = rec.getJSONArray("AllPhotos");
		assertEquals(2, photos.length());
		// The photo created first as main arrives as main, and the local ad's photo then equals
		// the server's "Photo" value.
		assertEquals("first photo is main", 1, photos.getJSONObject(0).getInt("main"));
		assertEquals(0, photos.getJSONObject(1).getInt("main"));
		assertEquals(rec.getString("Photo"), localAd(iid).getPhoto());
		assertEquals(2, pics(iid, Ad_photo.STATUS_UPLOADED));
	}

	@Test
	public void changedAndDeletedPhotosOfAPublishedAdGoUp() throws Exception {
		login();
		int iid = byServerId(1002).getInternal_id();
		AdPicsSql p = new AdPicsSql(c);
		p.open();
		ArrayList<Ad_photo> photos = p.getAdPics(iid, false);
		Ad_photo main = photos.get(0), other = photos.get(1);
		// Seeded ad 1002 has at least two photos, and the first is its main one.
		assertTrue(main.isMain_photo());
		// as the photo screen does: "set main" on one photo, "delete" on the other, then publish queues them
		p.setMainPic(photos, other.getId());
		p.updatePhotoStatus(other.getId(), 1);
		p.updatePhotoStatus(main.getId(), 1);
		p.setPicDeleted(main.getId());
		// Queuing every photo of the ad, the deleted one included, lets the photo run act on both.
		p.updatePhotoStatusToQueuedInAd(iid);
		p.close();

		publishPhotos();
		JSONArray onServer = serverAd(1002).getJSONArray("AllPhotos");
		assertEquals(1, onServer.length());
		// The server keeps only the other photo, now main. The local deleted row is gone, leaving
		// one row when all statuses (-1) are counted.
		assertEquals(other.getExternal_id(), onServer.getJSONObject(0).getInt("id"));
		assertEquals(1, onServer.getJSONObject(0).getInt("main"));
		assertEquals("deleted photo's row removed", 1, pics(iid, -1));
		assertEquals(onServer.getJSONObject(0).getString("big_path"), localAd(iid).getPhoto());
	}

	@Test
	public void onlyReadyEditedAdsAreSentAndAnEditKeepsTheAdAndItsPage() throws Exception {
		login();
		Ad before = byServerId(1002);
		int notReady = draft("Yaris", false, 0);
		edit(before.getInternal_id(), "RAV4 Edited");
		// The server's ad count before the run, to show that an edit updates an ad rather than
		// adding one.
		int count = serverAds().length();

		publishAds();
		assertEquals("an edit inserts no ad", count, serverAds().length());
		assertTrue(serverAd(1002).getString("Title").contains("RAV4 Edited"));
		assertEquals("draft not ready stays local", -1, localAd(notReady).getId());
		Ad after = localAd(before.getInternal_id());
		assertEquals(1002, after.getId());
		assertFalse(after.isEdited());
		assertEquals("page kept (P23)", before.getPage(), after.getPage());
	}

	@Test
	public void anAdChangedOnTheServerMeanwhileIsAConflictSettledAsAsked() throws Exception {
		login();
		int iid = byServerId(1002).getInternal_id();
		// changeOnServer moves lastEdited a minute later. The local edit made afterwards then
		// meets a newer server copy and is flagged as a conflict instead of sent.
		changeOnServer("Website");
		edit(iid, "App");
		publishAds();
		assertTrue("conflict flagged", localAd(iid).hasConflict());
		assertTrue(serverAd(1002).getString("Title").contains("Website"));

		settle(iid, 2); // the sync queue's "website version"
		publishAds();
		assertFalse(localAd(iid).hasConflict());
		assertFalse(localAd(iid).isEdited());
		// Resolve 2 takes the server's version: the local title follows the server and the ad is
		// no longer edited.
		assertTrue(localAd(iid).getTitle().contains("Website"));

		changeOnServer("Website 2");
		edit(iid, "App 2");
		publishAds();
		assertTrue(localAd(iid).hasConflict());
		settle(iid, 1); // the sync queue's "mobile app version"
		publishAds();
		// Resolve 1 sends the app's version over the newer server copy.
		assertTrue(serverAd(1002).getString("Title").contains("App 2"));
		assertFalse(localAd(iid).isEdited());
	}

	@Test
	public void anOnlineAdWhoseConflictCheckFailsIsNotSent() throws Exception {
		login();
		int iid = byServerId(1002).getInternal_id();
		edit(iid, "App");
		// A fresh server is started and then stopped, which leaves AppDriver.PORT free for the
		// bare HttpServer.
		AppDriver.freshServer().stop();
		StringBuilder calls = new StringBuilder();
		HttpServer fake = HttpServer.create(new InetSocketAddress(AppDriver.PORT), 0);
		// Every request's path is recorded and answered with error_code 1.
		fake.createContext("/", ex -> {
			calls.append(ex.getRequestURI().getPath()).append(' ');
			byte[] b = "{\"error_code\":1}".getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		fake.start();
		try {
			publishAds();
			// With the conflict check failing, no edit request is made, and the ad's error count
			// reaches 5.
			assertFalse(calls.toString(), calls.toString().contains("userAdEdit"));
			assertEquals("tried until parked", 5, localAd(iid).getErrors());
		} finally {
			fake.stop(0);
		}
	}

	@Test
	public void refusedUploadsAreCountedAndParked() throws Exception {
		login();
		int iid = draft("Auris", true, 1);
		int published = byServerId(1002).getInternal_id();
		AdPicsSql p = new AdPicsSql(c);
		p.open();
		// One photo of published ad 1002 is queued, so the photo run has something to send.
		p.updatePhotoStatus(p.getAdPics(published, false).get(0).getId(), Ad_photo.STATUS_QUEUED);
		p.close();
		synchronized (server.state()) {
			// Making the account unpaid makes the server refuse the uploads.
			server.state().accounts.get(0).paid = false;
		}
		publishAds();
		Ad ad = localAd(iid);
		// The draft is never accepted: its id stays -1, it has 5 errors and state 2, and its photo
		// stays edited rather than queued.
		assertEquals(-1, ad.getId());
		assertEquals("tried until parked", 5, ad.getErrors());
		assertEquals("pending", 2, ad.getState());
		assertEquals("photos of an ad not sent stay unqueued", 1, pics(iid, Ad_photo.STATUS_EDITED));

		publishPhotos();
		p.open();
		Ad_photo photo = p.getAdPics(published, false).get(0);
		p.close();
		assertEquals(Ad_photo.STATUS_QUEUED, photo.getSyncStatus());
		// After the photo run the refused photo is still queued and carries 3 sync errors.
		assertEquals(3, photo.getnSyncErrors());
	}

	@Test
	public void aPhotoAcceptedWithoutAPhotoObjectIsDoneNotResent() throws Exception {
		AppDriver.freshServer().stop();
		AtomicInteger calls = new AtomicInteger();
		HttpServer fake = HttpServer.create(new InetSocketAddress(AppDriver.PORT), 0);
		fake.createContext("/", ex -> {
			// Only the first request gets error_code 0 with an empty data object; any later one
			// gets error_code 1. So a second upload would show in calls.
			byte[] b = (calls.getAndIncrement() == 0 ? "{\"error_code\":0,\"data\":{}}" : "{\"error_code\":1}").getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		fake.start();
		try {
			int iid = OnDashboard.draft();
			AdPicsSql p = new AdPicsSql(c);
			p.open();
			// A queued main photo with id 7, a remote path and no local file.
			p.createAdPic(iid, "http://x/1", "", true, 7, false, Ad_photo.STATUS_QUEUED);
			p.close();
			publishPhotos();
			assertEquals("one upload (P7)", 1, calls.get());
			assertEquals(1, pics(iid, Ad_photo.STATUS_UPLOADED));
		} finally {
			fake.stop(0);
		}
	}

	private void login() throws Exception {
		server = AppDriver.freshServer();
		new AppDriver().loginPaid(server);
	}

	private void publishAds() {
		// setupService creates the service, and onStartCommand with a null intent and start id 1
		// begins the run. Polling isRunning every 20 ms waits for its worker to finish.
		PublishAdsService s = Robolectric.setupService(PublishAdsService.class);
		s.onStartCommand(null, 0, 1);
		while (s.isRunning.get())
			AppDriver.sleep(20);
	}

	private void publishPhotos() {
		// onHandleIntent is called directly with a null intent, so the photo work runs to the end
		// on the test thread.
		Robolectric.buildIntentService(PublishPhotosService.class).create().get().onHandleIntent(null);
	}

	/** A new ad as the ad form leaves it: fields typed in, photos picked (the first is main), published or not. */
	private int draft(String model, boolean ready, int photos) throws Exception {
		AdSql a = new AdSql(c);
		a.open();
		// Category 11 and type 1, the same as a Cars and Sedan draft made in the form.
		int iid = a.create_new_ad_paa(11, 1);
		a.setReadyToSync(iid, ready);
		a.close();
		AdAttrSql at = new AdAttrSql(c);
		at.open();
		String[][] fields = {{"model", model}, {"year", "2019"}, {"description", "One owner"}, {"price_original", "12500"}};
		for (String[] f : fields)
			at.createAdAttrRetId(iid, f[0], "name_label_onapp", f[1], f[1]);
		at.close();
		AdPicsSql p = new AdPicsSql(c);
		p.open();
		for (int i = 0; i < photos; i++) {
			// The file name joins the internal id and the photo index, so photos of different
			// drafts never share a file.
			File f = new File(c.getCacheDir(), "pic" + iid + i + ".jpg");
			try (FileOutputStream o = new FileOutputStream(f)) {
				// A small 40×30 JPEG is encoded with native graphics, so the photo service has a
				// real image to decode.
				Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
			}
			// Only the first photo is main; an external id of -1 and the edited status mark each
			// photo as not yet uploaded.
			p.createAdPic(iid, "", f.getPath(), i == 0, -1, false, Ad_photo.STATUS_EDITED);
		}
		p.close();
		return iid;
	}

	/** An edit of the model in the ad form, then "publish". */
	private void edit(int iid, String model) {
		AdAttrSql at = new AdAttrSql(c);
		at.open();
		at.updateAdAttr(model, model, "model", iid);
		at.close();
		AdSql a = new AdSql(c);
		a.open();
		// The ad is marked edited and ready, which is what the ad service needs before it sends an
		// ad.
		a.setEdited(iid);
		a.setReadyToSync(iid, true);
		a.close();
	}

	/** The choice in the sync queue's conflict dialog (AdsSyncAdapter). */
	private void settle(int iid, int resolve) {
		AdSql a = new AdSql(c);
		a.open();
		// Stores the resolve choice, clears the conflict and sets state 1, so the next ad run
		// takes the ad up again.
		a.setResolve(iid, resolve);
		a.setConflict(iid, false);
		a.setState(iid, 1);
		a.close();
	}

	/** Someone edits ad 1002 on the website. */
	private void changeOnServer(String model) {
		synchronized (server.state()) {
			State.Ad ad = OnDashboard.serverAd(server, 1002);
			// The value and the shown text both change, as an edit on the website would.
			ad.attrs.get("model").value = ad.attrs.get("model").friendly = model;
			// lastEdited moves one minute later, which makes the server copy newer than the local
			// edit that follows.
			ad.lastEdited = State.date(State.time(ad.lastEdited) + 60000);
		}
	}

	private Ad byServerId(int id) {
		AdSql a = new AdSql(c);
		a.open();
		// Looks the ad up by its server id; the Ad returned also carries the internal id that the
		// other helpers take.
		Ad ad = a.getAd(id);
		a.close();
		return ad;
	}

	/** The ad's photo rows with that sync status (-1: all). */
	private int pics(int iid, int status) {
		AdPicsSql p = new AdPicsSql(c);
		p.open();
		ArrayList<Ad_photo> all = p.getAdPics(iid, false);
		// The lists getAdPics returns for false and for true are joined, so a row counts whichever
		// way it is flagged.
		all.addAll(p.getAdPics(iid, true));
		p.close();
		int n = 0;
		for (Ad_photo ph : all)
			if (status == -1 || ph.getSyncStatus() == status)
				n++;
		return n;
	}

	private JSONArray serverAds() throws Exception {
		// Reads the dealer's ads from the server as the app does, using the logged-in session
		// cookie.
		return new UtilJson().getJsonObj(Config.getUserAdsUrl(OnDashboard.cookie())).getJSONObject("data").getJSONArray("AdRecord");
	}

	private JSONObject serverAd(int id) throws Exception {
		JSONArray ads = serverAds();
		for (int i = 0; i < ads.length(); i++)
			if (ads.getJSONObject(i).getInt("ID") == id)
				return ads.getJSONObject(i);
		// A missing id fails the test with that id named.
		throw new AssertionError("ad " + id + " not on the server");
	}
}
