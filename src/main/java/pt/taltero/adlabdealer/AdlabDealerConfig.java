/*
 * Static app-wide lists and analytics wrappers: the back-stack tags, the drawer entries built from
 * string resources, and one-line tracking methods that each pass a fixed action text to
 * Util.sendAnalyticAction. The user methods send category "User" with the business plan and user
 * ID; the ad methods send "Ads" with the ad reference and ad ID.
 */
package pt.taltero.adlabdealer;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;

import pt.taltero.adlabdealer.models.Ad;
import pt.taltero.adlabdealer.models.User;
import pt.taltero.adlabdealer.utils.NavMenuItem;
import pt.taltero.adlabdealer.utils.Util;

public class AdlabDealerConfig {

	/**
	 * Back-stack tags of the ResumableFragment screens, as given to UtilFragment.
	 */
	public static ArrayList<String> getFragmentsInBackStack() {
		// A new ArrayList is built on each call, so a caller may add or remove tags without
		// changing what later calls return.
		return new ArrayList<String>(Arrays.asList("DashboardFragment", "FragmentBumpAds", "FragmentTopAds",
				"LeadsFragment", "LeadsAdFragment", "LeadRepliesFragment", "ListAdsSyncFragment",
				"ListManageSyncFragment", "SyncFragment", "SyncFragment2", "ListPaaCatsFragment",
				"ListPaaGroupsFragment", "PAAFieldsFragment", "PAAPicturesFragment", "PAAProgenyFragment",
				"PAAtextAreaFragment"));
	}

	/**
	 * Drawer entries. "menu_section" is read as a list position and switched on as an ID, so the
	 * position of every item must equal its ID: no entry may be left out.
	 */
	public static ArrayList<NavMenuItem> getNavDrawerItems(Activity a) {
		int[] titles = { R.string.nav_account, R.string.nav_dashboard, R.string.createad, R.string.manage_ads,
				R.string.bump_ads_ab, R.string.navtopads, R.string.lleads, R.string.nav_stats,
				R.string.nav_ads_to_sync, R.string.nav_logout, R.string.nav_sync };
		ArrayList<NavMenuItem> items = new ArrayList<NavMenuItem>();
		// The ID is the array index, so R.string.nav_logout at index 9 gets ID 9; inserting a
		// title mid-array shifts the ID of every title after it.
		for (int id = 0; id < titles.length; id++)
			items.add(new NavMenuItem(id, a.getString(titles[id])));
		return items;
	}

	public static void trackLogin(Activity a, User u) {
		trackUser(a, "Login", u);
	}

	public static void trackLogout(Activity a, User u) {
		trackUser(a, "Logout", u);
	}

	public static void trackPlaceAd(Activity a, Ad ad) {
		trackAd(a, "Place ad", ad);
	}

	public static void trackBoostAd(Activity a, Ad ad) {
		trackAd(a, "Boost ad", ad);
	}

	public static void trackPauseAd(Activity a, Ad ad) {
		trackAd(a, "Pause ad", ad);
	}

	public static void trackStartAd(Activity a, Ad ad) {
		trackAd(a, "Start ad", ad);
	}

	public static void trackViewAd(Activity a, Ad ad) {
		trackAd(a, "View ad", ad);
	}

	public static void trackEditAd(Activity a, Ad ad) {
		trackAd(a, "Edit ad", ad);
	}

	public static void trackDeleteAd(Activity a, Ad ad) {
		trackAd(a, "Delete ad", ad);
	}

	/**
	 * The cast needs the activity's application to be AdlabApplication, and a null user throws on
	 * getBusiness_plan().
	 */
	private static void trackUser(Activity a, String action, User u) {
		Util.sendAnalyticAction((AdlabApplication) a.getApplication(), "User", action, u.getBusiness_plan(), u.getId());
	}

	/**
	 * A null ad throws on getAdRef() before anything is sent.
	 */
	private static void trackAd(Activity a, String action, Ad ad) {
		Util.sendAnalyticAction((AdlabApplication) a.getApplication(), "Ads", action, ad.getAdRef(), ad.getId());
	}
}
