package pt.taltero.adlabdealer.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Filterable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import pt.taltero.adlabdealer.AppDriver;
import pt.taltero.adlabdealer.OnDashboard;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.activities.PaaActivity;
import pt.taltero.adlabdealer.fragments.LeadsAdFragment;
import pt.taltero.adlabdealer.models.Ad;

/** Jobs 17 and 18: the dealer's ads list (filter, search, empty state) and the actions on one ad. */
@RunWith(RobolectricTestRunner.class)
public class ManageAdsTest extends OnDashboard {

	// Rows in the order of the synced list: the seeded ads 1001..1008, then a draft if the test made one.
	static final int BMW = 0, TOYOTA = 1, GOLF = 3, PEUGEOT_PAUSED = 4;

	private ExpandableListView list() {
		app.click(R.id.tv_ads_count).settle();
		return app.view(R.id.list_manage_ads);
	}

	/** Scrolls to a row and taps it, as a user expands an ad. */
	private void tap(ExpandableListView elv, int group) {
		elv.setSelectedGroup(group);
		app.settle();
		int flat = elv.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
		elv.performItemClick(elv.getChildAt(flat - elv.getFirstVisiblePosition()), flat, group);
		app.settle();
	}

	private void filter(int choice) {
		app.menu(R.id.action_filter);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		app.settle();
	}

	private void search(String text) {
		SearchView sv = find(app.current.getWindow().getDecorView(), SearchView.class);
		if (sv == null) {
			app.click(R.id.action_search);
			sv = find(app.current.getWindow().getDecorView(), SearchView.class);
		}
		sv.setQuery(text, false);
		app.settle();
	}

	private static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v))
			return c.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), c);
			if (t != null)
				return t;
		}
		return null;
	}

	private void confirmDelete() {
		app.click(R.id.clickable_delete);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(app.texts().contains("Are you sure you want to delete this ad?"));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.settle();
	}

	private static List<String> titles(ExpandableListView elv) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < elv.getExpandableListAdapter().getGroupCount(); i++)
			out.add(((Ad) elv.getExpandableListAdapter().getGroup(i)).getTitle());
		return out;
	}

	@Test
	public void browseFilterAndSearch() {
		draft();
		ExpandableListView elv = list();
		assertEquals(9, elv.getExpandableListAdapter().getGroupCount());
		List<String> texts = app.texts();
		assertTrue(texts.toString(), texts.containsAll(List.of("Manage ads", "BMW 320d", "€ 24500", "173", "Toyota RAV4 Hybrid")));

		filter(1);
		assertEquals(1, elv.getExpandableListAdapter().getGroupCount());
		assertTrue(app.texts().contains("Incomplete"));

		search("golf");
		assertEquals(0, elv.getExpandableListAdapter().getGroupCount());
		filter(0);
		search("GOLF");
		assertEquals(List.of("Volkswagen Golf 1.6 TDI"), titles(elv));
		// the filter's worker half leaves the shown list alone: only its result, published on the UI thread, replaces it
		AppDriver.performFiltering(((Filterable) elv.getExpandableListAdapter()).getFilter(), "GOL");
		assertEquals(List.of("Volkswagen Golf 1.6 TDI"), titles(elv));
		search("");
		assertEquals(9, elv.getExpandableListAdapter().getGroupCount());

		// P11: a filter that empties the list shows the link, which must open the ad form.
		filter(2);
		assertTrue(app.texts().containsAll(List.of("There are no ads waiting to sync.", "Place an ad")));
		app.click(R.id.place_free_ad_link);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PaaActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void pauseResumeAndDelete() {
		ExpandableListView elv = list();
		tap(elv, BMW);
		app.click(R.id.clickable_pause).settle();
		assertTrue(app.texts().containsAll(List.of("Ad paused.", "Resume")));
		assertFalse(serverAd(server, 1001).userActive);

		app.drawer(10).settle(3000, 60000);
		app.drawer(3);
		elv = app.view(R.id.list_manage_ads);
		tap(elv, BMW);
		assertTrue(app.texts().contains("Resume"));
		app.click(R.id.clickable_pause).settle();
		assertTrue(app.texts().containsAll(List.of("Ad started.", "Pause")));
		assertTrue(serverAd(server, 1001).userActive);

		tap(elv, GOLF);
		app.click(R.id.clickable_delete);
		// the reply is handled off the UI thread, but the list shrinks only on it, with the adapter told
		synchronized (server.state()) {
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(AppDriver.staysOffUiThread(elv.getExpandableListAdapter()::getGroupCount, 8, 1500));
		app.settle();
		assertEquals(7, elv.getExpandableListAdapter().getGroupCount());
		assertTrue(app.texts().contains("Ad deleted."));
		assertFalse(app.texts().contains("Volkswagen Golf 1.6 TDI"));
		assertTrue(serverAd(server, 1004).deleted);
	}

	/** P8: an ad deleted while a search is on must not come back when the search is cleared. */
	@Test
	public void deletedAdStaysGoneAfterSearch() {
		ExpandableListView elv = list();
		search("toyota");
		tap(elv, 0);
		confirmDelete();
		search("");
		assertEquals(7, elv.getExpandableListAdapter().getGroupCount());
		assertFalse(titles(elv).contains("Toyota RAV4 Hybrid"));
	}

	/** C10 and the rules on buttons: a draft allows only delete and edit, a paused ad no "View", a rebound row is reset. */
	@Test
	public void buttonsFollowTheAdsState() {
		draft();
		ExpandableListView elv = list();
		tap(elv, BMW);
		tap(elv, 8);
		for (int id : new int[]{R.id.clickable_leads, R.id.clickable_stats, R.id.clickable_pause})
			assertFalse(app.view(id).hasOnClickListeners());
		assertEquals(128, ((ImageView) app.view(R.id.mng_ads_img_leads)).getImageAlpha());

		tap(elv, PEUGEOT_PAUSED);
		assertEquals(255, ((ImageView) app.view(R.id.mng_ads_img_leads)).getImageAlpha());
		assertEquals(128, ((ImageView) app.view(R.id.mng_ads_img_stats)).getImageAlpha());
		assertFalse(app.view(R.id.clickable_stats).hasOnClickListeners());

		tap(elv, BMW);
		assertEquals(255, ((ImageView) app.view(R.id.mng_ads_img_stats)).getImageAlpha());
		assertEquals(255, ((ImageView) app.view(R.id.mng_ads_img_pause)).getImageAlpha());
		app.click(R.id.clickable_stats);
		Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("http://localhost:8089/ads_view.php?id=1001", web.getDataString());
		app.click(R.id.clickable_edit);
		Intent edit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PaaActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(11, edit.getIntExtra("cat_id", 0));
		app.click(R.id.clickable_leads).settle();
		assertTrue(app.content() instanceof LeadsAdFragment);
	}

	/** The server's error text, or "no connection", is shown and the ad is left as it was; a draft is deleted on the phone only. */
	@Test
	public void serverErrorsAreShown() {
		draft();
		ExpandableListView elv = list();
		synchronized (server.state()) {
			serverAd(server, 1001).deleted = true;
		}
		tap(elv, BMW);
		app.click(R.id.clickable_pause).settle();
		assertTrue(app.texts().containsAll(List.of("Ad 1001 was not found.", "Pause")));

		server.stop();
		tap(elv, TOYOTA);
		confirmDelete();
		assertTrue(app.texts().contains("No internet connection."));
		assertEquals(9, elv.getExpandableListAdapter().getGroupCount());

		tap(elv, 8);
		confirmDelete();
		assertTrue(app.texts().contains("The ad was deleted"));
		assertEquals(8, elv.getExpandableListAdapter().getGroupCount());
	}
}
