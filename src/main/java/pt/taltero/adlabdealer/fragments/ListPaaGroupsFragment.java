/*
 * Shows a summary of the ad being created: every field group from PaaActivity, with its fill state
 * computed by calcGroupStates. A banner shows how many required fields are missing, or a reminder
 * to add photos. Tapping a group opens PAAFieldsFragment for that group. The publish text
 * publishes the ad only when no required field is missing. Each time the fragment is resumed, the
 * states and the banner are recomputed so edits made on the fields screens show up.
 */
package pt.taltero.adlabdealer.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import pt.taltero.adlabdealer.AdlabApplication;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.activities.PaaActivity;
import pt.taltero.adlabdealer.adapters.PaaGroupsAdapter;
import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.models.Group;
import pt.taltero.adlabdealer.models.GroupState;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.lib.interfaces.ResumableFragment;
import pt.taltero.lib.util.Log;
import pt.taltero.lib.util.UtilFragment;
import pt.taltero.mvtracking.MVTrackingOLD.MVTracking;

public class ListPaaGroupsFragment extends Fragment implements ResumableFragment {
    PaaActivity parent_activity;
    Group[] groups;
    PaaGroupsAdapter adapter;

    ImageView iv_feedback;
    TextView tv_feedback, tv_publish;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static ListPaaGroupsFragment newInstance() {
        return new ListPaaGroupsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list_paa_groups, container, false);

        MVTracking.getInstance(getActivity().getApplicationContext()).track_click(getActivity().getApplicationContext(), Config.getMVTrackingUrl(), 7);
        Util.sendAnalytic((AdlabApplication)getActivity().getApplication(),"PAA Summary");

        parent_activity = (PaaActivity) getActivity();
        // Back is turned off on the summary screen.
        parent_activity.deactivateBack();

        // Must run before update_general_status, which writes to these views.
        load_feedback_views(rootView);
        ArrayList<Group> tmp_groups = parent_activity.getGroups();
        // The groups are copied into an array once, when the view is created. Later resumes
        // refresh only the states, not the group list.
        groups = tmp_groups.toArray(new Group[tmp_groups.size()]);
        parent_activity.setActiobarTitle(getString(R.string.adsummary));

        ListView listview = (ListView)rootView.findViewById(R.id.listpaa);

        HashMap<Integer, GroupState> states = parent_activity.calcGroupStates();
        update_general_status(states);


        // The adapter gets the states map here and receives new maps through updateStates in
        // onResumeFragment.
        adapter = new PaaGroupsAdapter(parent_activity, groups, states);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
                Group item = (Group) parent.getItemAtPosition(position);

                PAAFieldsFragment paaFieldsFragment = PAAFieldsFragment.newInstance( item.getId(), parent_activity.get_cat_id(), parent_activity.get_type_id(), true);
                UtilFragment.replaceFragmentAddToBackstack(getActivity(), paaFieldsFragment, R.id.content_frame, "PAAFieldsFragment");

            }
        });

        tv_publish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The states are recomputed at click time instead of reusing the ones from view
                // creation, so the check counts every edit made since. The banner is refreshed at
                // the same time.
                HashMap<Integer, GroupState> states = parent_activity.calcGroupStates();
                update_general_status(states);
                int total_required_missing = getTotalMissing(states);

                // Publishing depends only on required fields. Having zero photos changes the
                // banner but does not block publish_ad.
                if (total_required_missing == 0) {
                    parent_activity.publish_ad();
                } else {
                    Toast.makeText(parent_activity, "Can't publish", Toast.LENGTH_LONG).show();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResumeFragment() {
        Log.i("resume paa groups");
        // When the adapter is null the view has not been built yet, and there is nothing to
        // refresh.
        if (adapter != null) {
            parent_activity = (PaaActivity) getActivity();
            HashMap<Integer, GroupState> states = parent_activity.calcGroupStates();
            update_general_status(states);
            adapter.updateStates(states);
            adapter.notifyDataSetChanged();
        }
    }

    private void load_feedback_views(View v) {
        iv_feedback = (ImageView) v.findViewById(R.id.paa_status_img);
        tv_feedback = (TextView) v.findViewById(R.id.tv_feedback_publish);
        tv_publish = (TextView) v.findViewById(R.id.tv_publish);
    }

    /**
     * Adds up totalReq minus totalReq_filled over all groups. For example, groups at 3 required
     * with 1 filled and 2 required with 2 filled give 2 + 0 = 2.
     */
    private int getTotalMissing(HashMap<Integer, GroupState> states) {
        int total_required_missing = 0;
        for (GroupState gs : states.values()) {
            total_required_missing = total_required_missing + (gs.totalReq - gs.totalReq_filled);
        }
        return total_required_missing;
    }

    private void update_general_status(HashMap<Integer, GroupState> states) {
        int total_required_missing = getTotalMissing(states);
        // Fills in the activity when this runs before onCreateView has assigned it.
        if (parent_activity==null)
            parent_activity = (PaaActivity) getActivity();

        int n_pics = parent_activity.getPics().size();
        // There are three banner states: complete with photos shows a check in the main colour;
        // complete without photos shows a photo reminder; anything missing shows an orange warning
        // and greys out the publish text.
        if (total_required_missing == 0 && n_pics > 0) {
            iv_feedback.setImageDrawable(parent_activity.getResources().getDrawable(R.drawable.paa_check));
            tv_feedback.setTextColor(parent_activity.getResources().getColor(R.color.main_color));
            tv_feedback.setText(parent_activity.getResources().getString(R.string.paa_complete));
            tv_publish.setTextColor(parent_activity.getResources().getColor(R.color.main_color));
            iv_feedback.setVisibility(View.VISIBLE);
            tv_feedback.setVisibility(View.VISIBLE);
        } else if (total_required_missing == 0 && n_pics == 0) {
            iv_feedback.setImageDrawable(parent_activity.getResources().getDrawable(R.drawable.paa_message));
            tv_feedback.setTextColor(parent_activity.getResources().getColor(R.color.publish_grey));
            tv_feedback.setText(parent_activity.getResources().getString(R.string.paa_remember_photos));
            tv_publish.setTextColor(parent_activity.getResources().getColor(R.color.main_color));
            iv_feedback.setVisibility(View.VISIBLE);
            tv_feedback.setVisibility(View.VISIBLE);
        } else {
            iv_feedback.setImageDrawable(parent_activity.getResources().getDrawable(R.drawable.paa_warning));
            tv_feedback.setTextColor(parent_activity.getResources().getColor(R.color.publish_orange));
            // Picks the plural string only above 1. For example, 2 gives "2 " plus the plural
            // text, and 1 gives "1 " plus the singular text.
            if (total_required_missing > 1) {
                tv_feedback.setText(total_required_missing + " " + parent_activity.getResources().getString(R.string.paa_required_plural));
            } else {
                tv_feedback.setText(total_required_missing + " " + parent_activity.getResources().getString(R.string.paa_required_singular));
            }
            tv_publish.setTextColor(parent_activity.getResources().getColor(R.color.publish_grey));
            iv_feedback.setVisibility(View.VISIBLE);
            tv_feedback.setVisibility(View.VISIBLE);
        }

    }

}
