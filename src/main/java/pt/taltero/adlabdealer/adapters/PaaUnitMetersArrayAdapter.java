/*
 * Shows the unit choices as rows with a mark beside the selected index, and a tap on a row changes
 * the selection. The adapter holds the selected index, and getSelected maps it to a unit name.
 */
package pt.taltero.adlabdealer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import pt.taltero.adlabdealer.R;

public class PaaUnitMetersArrayAdapter extends ArrayAdapter<String> {
    private final Context context;
    String[] values;
    int selected =0;

    public PaaUnitMetersArrayAdapter(Context context, String[] objects, int selected) {
        super(context, R.layout.list_paa_metrics, objects);
        this.context = context;
        this.values = objects;
        this.selected = selected;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView;

        if(convertView==null){
        	rowView= inflater.inflate(R.layout.list_paa_metrics, parent, false);
        }else{
        	rowView= convertView;
        }

        // Get reference to the relative view
        TextView title = (TextView) rowView.findViewById(R.id.paaCombotext);

        // Assign values to the relative view
        title.setText(values[position]);
        // Set on every bind in both branches, so a recycled row never keeps the mark of the row it
        // showed before.
        if (position== selected){
            rowView.findViewById(R.id.feedback_img).setVisibility(View.VISIBLE);
        } else {
            rowView.findViewById(R.id.feedback_img).setVisibility(View.INVISIBLE);
        }

        // A new listener on each bind captures this row's position. notifyDataSetChanged then
        // redraws every row, so only the tapped one keeps the mark.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selected = position;
                notifyDataSetChanged();
            }
        });

        return rowView;
    }

    public String getItem(int position){
        return values[position];
    }

    /**
     * Does not redraw; call notifyDataSetChanged afterwards if rows are already shown.
     */
    public void setSelected(int value){
        this.selected=value;
    }

    @Override
    public int getCount() {
        return values.length;
    }

    public String getSelected() {
        // Only index 0 yields meters; every other index, including out-of-range values, yields
        // feets.
        if (selected==0){
            return "meters";
        } else {
            return "feets";
        }
    }

}
