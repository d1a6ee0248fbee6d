package pt.taltero.adlabdealer.fragments;

import android.support.v4.app.Fragment;

/**
 * Info text of the stats card. Close puts StatsFragment back.
 */
public class StatsTextFragment extends InfoTextFragment {

	public static StatsTextFragment newInstance() {
		return new StatsTextFragment();
	}

	@Override
	String prefKey() {
		return "tstats";
	}

	@Override
	Fragment card() {
		return StatsFragment.newInstance();
	}
}
