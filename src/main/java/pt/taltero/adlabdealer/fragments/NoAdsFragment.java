/*
 * Shows a fixed screen whose tv_leads text, when tapped, opens PaaActivity. The fragment has no
 * arguments and keeps no state.
 */
package pt.taltero.adlabdealer.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.activities.PaaActivity;

public class NoAdsFragment extends Fragment{



	public static NoAdsFragment newInstance() {
		return new NoAdsFragment();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_noads, container, false);
		TextView tv = (TextView) rootView.findViewById(R.id.tv_leads);

		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Intent i = new Intent(getActivity(), PaaActivity.class);
				startActivity(i);

			}
		});
		return rootView;
	}


}
