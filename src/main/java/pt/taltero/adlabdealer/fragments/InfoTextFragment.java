/*
 * Shows the text stored in shared preferences under "pt.taltero.adlabdealer." plus the subclass's
 * prefKey(), and on close swaps itself for card(). Subclasses supply only the key and the card to
 * return to.
 */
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
 * Info text of a dashboard card, downloaded with the init data and stored under prefKey(). Close puts
 * the card's fragment back in the container.
 */
public abstract class InfoTextFragment extends Fragment {

	abstract String prefKey();

	abstract Fragment card();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_info_text, container, false);

		TextView tv = (TextView) rootView.findViewById(R.id.tv_info_text);
		// A key with no stored text leaves the view empty.
		tv.setText(getActivity().getSharedPreferences("pt.taltero.adlabdealer", Context.MODE_PRIVATE)
				.getString("pt.taltero.adlabdealer." + prefKey(), ""));

		rootView.findViewById(R.id.btn_info_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes through the parent's child manager, so this must be a child fragment of a
				// parent holding performance_container; no back-stack entry is added.
				getParentFragment().getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right).replace(R.id.performance_container, card()).commit();
			}
		});
		return rootView;
	}
}
