/*
 * Shows the fields of one field group for the ad being created. The fields come from PaaActivity
 * for the "group_id" argument, and the adapter also receives the activity. Callers use
 * notifyAdapter to redraw the list after field values change.
 */
package pt.taltero.adlabdealer.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.activities.PaaActivity;
import pt.taltero.adlabdealer.adapters.PaaFieldsArrayAdapter;
import pt.taltero.adlabdealer.models.PAAfield;
import pt.taltero.lib.interfaces.ResumableFragment;
import pt.taltero.lib.util.Log;

public class ListPaaFieldsFragment extends Fragment implements ResumableFragment {
    PAAfield[] fields;
    PaaFieldsArrayAdapter adapter;
    PaaActivity parent_activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
    }

    public static ListPaaFieldsFragment newInstance(int group_id) {
        ListPaaFieldsFragment fragment = new ListPaaFieldsFragment();
        Bundle args = new Bundle();
        args.putInt("group_id", group_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list_paa, container, false);
        parent_activity = (PaaActivity) getActivity();

        // A missing argument falls back to group 0.
        int group_id = getArguments().getInt("group_id",0);

        fields = parent_activity.getFieldsByGroupId(group_id);
        ListView listview = (ListView)rootView.findViewById(R.id.listpaa);

        // The adapter holds the array returned by the activity, and notifyAdapter redraws from it.
        adapter = new PaaFieldsArrayAdapter(container.getContext(), fields, parent_activity);
        listview.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onResumeFragment() {
        Log.i("listpaafieldsfragment");
    }

    /**
     * Before onCreateView has run the adapter is null, so the call only logs and changes nothing.
     */
    public void notifyAdapter(){
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            Log.i("adapter !null");
        } else {
            Log.i("adapter null");
        }
    }

}
