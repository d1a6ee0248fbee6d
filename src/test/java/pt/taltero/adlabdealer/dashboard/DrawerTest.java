/*
 * Robolectric tests of the main screen's navigation drawer: its header, what each entry opens, the
 * menu_section launch extra, the connection label and the privacy-policy button. Each test drives
 * the activity held by app, inherited from OnDashboard, through app's helpers. SCREENS is indexed
 * by drawer position in one test and by menu_section ID in another, so it serves as both tables.
 * openDrawer and list reach the drawer's views, and the last test reads, removes and restores a
 * shared-preferences entry.
 */
package pt.taltero.adlabdealer.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import pt.taltero.adlabdealer.OnDashboard;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.activities.MainActivity;
import pt.taltero.adlabdealer.activities.PaaActivity;
import pt.taltero.adlabdealer.fragments.*;
import pt.taltero.adlabdealer.utils.NavMenuItem;

/** Job 11 (drawer, online label) and the drawer's privacy-policy button (job 16, fault C2). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawerTest extends OnDashboard {

	/** The screen each drawer ID opens; null where it opens none in the content frame. */
	static final Class<?>[] SCREENS = {DashboardFragment.class, DashboardFragment.class, PaaActivity.class, ListAdsManageFragment.class,
			BumpAdsFragment.class, TopAdsFragment.class, LeadsFragment.class, ListAdsStatsFragment.class, ListAdsSyncFragment.class, null, null};
	/**
	 * Name of the shared-preferences file and the key holding the privacy-policy URL; the last
	 * test reads, removes and then restores that entry.
	 */
	static final String PREFS = "pt.taltero.adlabdealer", URL_KEY = "pt.taltero.adlabdealer.url_privacy_policy";

	@Test
	public void eachDrawerItemOpensItsScreen() {
		// Kept so the loop can come back to this activity after position 2 starts PaaActivity,
		// which is then finished.
		Activity main = app.current;
		openDrawer();
		// Child 0 of the drawer list is the account header, so the drawer must be opened and laid
		// out first.
		View header = list().getChildAt(0);
		assertEquals("Santos Automóveis", text(header, R.id.acc_name));
		assertEquals("Standard", text(header, R.id.acc_type));
		Bitmap avatar = ((BitmapDrawable) ((ImageView) header.findViewById(R.id.userMainPhoto)).getDrawable()).getBitmap();
		// The avatar's centre pixel must equal this ARGB value; GraphicsMode NATIVE lets
		// Robolectric draw real pixels into the bitmap.
		assertEquals(0xFFE53935, avatar.getPixel(avatar.getWidth() / 2, avatar.getHeight() / 2));
		// Indices run over SCREENS in order; 2, 9 and 10 are special because they put nothing in
		// the content frame.
		for (int position = 0; position < SCREENS.length; position++) {
			app.drawer(position);
			if (position == 2) {
				assertEquals(PaaActivity.class, app.current.getClass());
				app.current.finish();
				// Showing main again makes the next position act on the original drawer, not on
				// the finished activity.
				app.show(main);
			} else if (position == 9) {
				// Position 9 raises an alert with the logout_confirm message; its negative button
				// is pressed so the loop can go on.
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				assertEquals(main.getString(R.string.logout_confirm), shadowOf(d).getMessage());
				d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			} else if (position == 10) {
				// Position 10 leaves a ProgressDialog as the latest dialog, already dismissed by
				// the time app.drawer returns.
				assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
				assertFalse(ShadowDialog.getLatestDialog().isShowing());
			} else {
				assertEquals(SCREENS[position], app.content().getClass());
			}
		}
		// Positions 9 and 10 leave the content frame alone, so the screen from position 8 is still
		// there.
		assertEquals(ListAdsSyncFragment.class, app.content().getClass());
	}

	/** menu_section is read as a list position and switched on as an ID: each ID must open its own item. */
	@Test
	public void sectionExtraOpensTheItemWithThatId() {
		// IDs 3 to 8 each map to a different fragment in SCREENS; a fresh MainActivity is built
		// for each one with that ID as menu_section.
		for (int id = 3; id <= 8; id++) {
			app.show(Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("menu_section", id)).setup().get());
			app.settle();
			assertEquals(SCREENS[id], app.content().getClass());
			ListView list = list();
			// The checked row must carry the same ID, so the highlighted entry agrees with the
			// fragment on screen.
			assertEquals(id, ((NavMenuItem) list.getItemAtPosition(list.getCheckedItemPosition())).getID());
		}
	}

	@Test
	public void onlineLabelFollowsTheConnection() {
		// The label found by acc_type starts as Online with the default active network.
		TextView label = app.view(R.id.acc_type);
		assertEquals("Online", label.getText().toString());
		// the state the platform hands a new receiver (sticky broadcast): no toast for it
		int toasts = ShadowToast.shownToastCount();
		app.current.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		app.settle();
		assertEquals(toasts, ShadowToast.shownToastCount());
		ConnectivityManager cm = (ConnectivityManager) app.current.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A disconnected Wi-Fi NetworkInfo becomes the active network, and a normal broadcast then
		// reports it; both the label and a toast must say Offline.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		app.current.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		app.settle();
		assertEquals("Offline", label.getText().toString());
		assertEquals("Offline", ShadowToast.getTextOfLatestToast());
	}

	/** A MainActivity made before the URL was stored shows the button once a top-ads sync has finished. */
	@Test
	public void privacyButtonAppearsAfterTopAdsSync() {
		// The stored URL is captured first so it can be put back later; it must already be present
		// and end in /privacy.
		String url = app.current.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(URL_KEY, "");
		assertTrue(url.endsWith("/privacy"));
		// Removing the key before building a MainActivity with menu_section 1 gives an activity
		// made while no URL was stored, and the button must then be hidden.
		app.current.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(URL_KEY).commit();
		app.show(Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("menu_section", 1)).setup().get());
		app.settle();
		openDrawer();
		assertFalse(app.view(R.id.btn_privacy_policy).isShown());

		// The URL is stored again before drawer position 5 opens the top-ads screen, after which
		// the button can be clicked.
		app.current.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(URL_KEY, url).commit();
		app.drawer(5);
		assertEquals(TopAdsFragment.class, app.content().getClass());
		openDrawer();
		app.click(R.id.btn_privacy_policy);
		// The click must start an ACTION_VIEW intent whose data is exactly the stored URL.
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(url, view.getDataString());
	}

	/**
	 * Opens the drawer from the start edge, then calls app.frames() so its views are drawn before
	 * the caller reads them.
	 */
	private void openDrawer() {
		((DrawerLayout) app.view(R.id.drawer_layout)).openDrawer(Gravity.START);
		app.frames();
	}

	private ListView list() {
		return app.view(R.id.left_drawer);
	}

	/**
	 * Returns the text of the TextView with that id under root; a missing id or a view that is not
	 * a TextView throws.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
