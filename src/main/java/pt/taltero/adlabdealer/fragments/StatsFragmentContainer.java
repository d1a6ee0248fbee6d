package pt.taltero.adlabdealer.fragments;

import android.support.v4.app.Fragment;

/**
 * Dashboard page that hosts StatsFragment, or its info text.
 */
public class StatsFragmentContainer extends CardContainerFragment {

	public static StatsFragmentContainer newInstance() {
		return new StatsFragmentContainer();
	}

	@Override
	Fragment card() {
		return StatsFragment.newInstance();
	}
}
