package pt.taltero.lib.helper;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;

import pt.taltero.lib.interfaces.ResumableFragment;

/**
 * Calls onResumeFragment() on the fragment of the top back stack entry each time the back stack
 * changes, if its tag is one of the given tags.
 */
public class ResumableFragmentHelper {

	private final FragmentActivity activity;
	private final ArrayList<String> fragmentTags;

	public ResumableFragmentHelper(FragmentActivity activity, ArrayList<String> fragmentTags) {
		this.activity = activity;
		this.fragmentTags = fragmentTags;
	}

	public void addOnBackStackChangedListener() {
		final FragmentManager fm = activity.getSupportFragmentManager();
		final ArrayList<String> tags = fragmentTags;
		fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				int count = fm.getBackStackEntryCount();
				if (count == 0)
					return;
				String tag = fm.getBackStackEntryAt(count - 1).getName();
				if (!tags.contains(tag))
					return;
				Fragment f = fm.findFragmentByTag(tag);
				if (f instanceof ResumableFragment && f.isAdded() && f.getView() != null)
					((ResumableFragment) f).onResumeFragment();
			}
		});
	}
}
