package pt.taltero.adlabdealer.fragments;

import android.support.v4.app.Fragment;

/**
 * Info text of the performance card. Close puts PerformanceFragment back.
 */
public class PerformanceTextFragment extends InfoTextFragment {

	public static PerformanceTextFragment newInstance() {
		return new PerformanceTextFragment();
	}

	@Override
	String prefKey() {
		return "tperformance";
	}

	@Override
	Fragment card() {
		return PerformanceFragment.newInstance();
	}
}
