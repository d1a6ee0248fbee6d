package pt.taltero.lib.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Fragment transactions on the support FragmentManager. The tag names both the fragment and its
 * back stack entry.
 */
public class UtilFragment {

	public static void replaceFragment(FragmentActivity activity, Fragment fragment, int containerViewId, String tag) {
		activity.getSupportFragmentManager().beginTransaction()
				.replace(containerViewId, fragment, tag)
				.commitAllowingStateLoss();
	}

	public static void replaceFragmentAddToBackstack(FragmentActivity activity, Fragment fragment, int containerViewId, String tag) {
		activity.getSupportFragmentManager().beginTransaction()
				.replace(containerViewId, fragment, tag)
				.addToBackStack(tag)
				.commit();
	}

	/**
	 * Adds the fragment over the current one, which stays underneath.
	 */
	public static void addFragment(FragmentActivity activity, Fragment fragment, int containerViewId, String tag) {
		activity.getSupportFragmentManager().beginTransaction()
				.add(containerViewId, fragment, tag)
				.addToBackStack(tag)
				.commit();
	}
}
