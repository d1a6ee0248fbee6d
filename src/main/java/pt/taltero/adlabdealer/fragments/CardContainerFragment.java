package pt.taltero.adlabdealer.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pt.taltero.adlabdealer.R;

/**
 * Dashboard page that hosts a card, or its info text, in performance_container. The children swap
 * each other there through this fragment's child manager.
 */
public abstract class CardContainerFragment extends Fragment {

	abstract Fragment card();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_graph_container, container, false);
		// after a restore the child manager brings back whichever child was shown
		if (savedInstanceState == null)
			getChildFragmentManager().beginTransaction().add(R.id.performance_container, card()).commit();
		return rootView;
	}
}
