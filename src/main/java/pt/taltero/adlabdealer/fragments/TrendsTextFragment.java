package pt.taltero.adlabdealer.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pt.taltero.adlabdealer.R;

/**
 * Info text of the trends card, downloaded with the init data. Close puts TrendsFragment back.
 */
public class TrendsTextFragment extends Fragment {

	public static TrendsTextFragment newInstance() {
		TrendsTextFragment f = new TrendsTextFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_info_text, container, false);

		TextView tv = (TextView) rootView.findViewById(R.id.tv_info_text);
		tv.setText(getActivity().getSharedPreferences("pt.taltero.adlabdealer", Context.MODE_PRIVATE)
				.getString("pt.taltero.adlabdealer.ttrendsk", ""));

		rootView.findViewById(R.id.btn_info_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getParentFragment().getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right).replace(R.id.performance_container, TrendsFragment.newInstance()).commit();
			}
		});
		return rootView;
	}
}
