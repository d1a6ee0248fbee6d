package pt.taltero.adlabdealer.fragments;

import android.support.v4.app.Fragment;

/**
 * Dashboard page that hosts TrendsFragment, or its info text.
 */
public class TrendsFragmentContainer extends CardContainerFragment {

	public static TrendsFragmentContainer newInstance() {
		return new TrendsFragmentContainer();
	}

	@Override
	Fragment card() {
		return TrendsFragment.newInstance();
	}
}
