package pt.taltero.adlabdealer.fragments;

import android.support.v4.app.Fragment;

/**
 * Info text of the trends card. Close puts TrendsFragment back.
 */
public class TrendsTextFragment extends InfoTextFragment {

	public static TrendsTextFragment newInstance() {
		return new TrendsTextFragment();
	}

	@Override
	String prefKey() {
		return "ttrendsk";
	}

	@Override
	Fragment card() {
		return TrendsFragment.newInstance();
	}
}
