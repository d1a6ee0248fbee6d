/*
 * Renders one list row per Group, showing its label, a progress bar of filled fields and a status
 * icon, using the GroupState found under the group's id in a map. Rows come from the array in
 * order. The map can be swapped later through updateStates, and each getView reads whichever map
 * is current.
 */
package pt.taltero.adlabdealer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;

import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.models.Group;
import pt.taltero.adlabdealer.models.GroupState;

/**
 * Adapter to process groups names and groups missing data number
 */
public class PaaGroupsAdapter extends ArrayAdapter<Group> {
    private final Context context;
    private final Group[] values;
    /**
     * Keyed by Group id; every group in values needs an entry, because a missing key yields null
     * and the percentage call on it throws.
     */
    HashMap<Integer, GroupState> states;

    public PaaGroupsAdapter(Context context, Group[] objects, HashMap<Integer, GroupState> states) {
        super(context, R.layout.row_paa_groups_progress, objects);
        this.context = context;
        this.values = objects;
        this.states = states;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView;

        // A recycled row keeps its old state, so every icon below gets an explicit visibility in
        // each branch.
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.row_paa_groups_progress, parent, false);
        }else{
            rowView = convertView;
        }

        // Get reference to the relative view
        TextView title = (TextView) rowView.findViewById(R.id.paaName);


        Group group = values[position];
        GroupState state = states.get(group.getId());
        // Assign values to the relative view
        title.setText(group.getLabel());


        ProgressBar p = (ProgressBar) rowView.findViewById(R.id.progress_group_background);
        int progress = state.percentage_filled_fields();
        p.setProgress(progress);

        ImageView image_warning = (ImageView) rowView.findViewById(R.id.groupwarning);
        ImageView image_ok = (ImageView) rowView.findViewById(R.id.groupcheck);

        TextView number_warning = (TextView) rowView.findViewById(R.id.warningNumber);

        if (progress!=0) {
            int missing = state.missing_required_fields();
            // Example: progress 40 with 2 missing required fields shows the warning icon and the
            // text 2. Progress 40 with 0 missing shows only the check. Progress 0 hides all three.
            if ( missing== 0) {
                image_ok.setVisibility(View.VISIBLE);
                image_warning.setVisibility(View.GONE);
                number_warning.setVisibility(View.GONE);
            } else {
                //warning
                image_ok.setVisibility(View.GONE);
                image_warning.setVisibility(View.VISIBLE);
                // Joining with an empty string turns the count into text; passing the int straight
                // to setText would make TextView treat it as a string resource id.
                number_warning.setText("" +  missing);
                number_warning.setVisibility(View.VISIBLE);
            }

        } else {
            image_ok.setVisibility(View.GONE);
            image_warning.setVisibility(View.GONE);
            number_warning.setVisibility(View.GONE);
        }


        return rowView;

    }

    public Group getItem(int position){
        return values[position];
    }

    /**
     * Only replaces the reference; rows already shown keep their icons until the list redraws
     * them, for example after notifyDataSetChanged.
     */
    public void updateStates(HashMap<Integer, GroupState> nstates){
        states = nstates;
    }

}
