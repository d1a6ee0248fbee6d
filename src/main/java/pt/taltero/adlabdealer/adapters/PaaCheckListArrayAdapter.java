/*
 * Shows a checklist of combo options and marks each row whose value appears in the selected list.
 * The caller supplies that list through setSelected, which must happen before rows are drawn
 * because getView reads it without a null check.
 */
package pt.taltero.adlabdealer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.models.PaaCombo;

public class PaaCheckListArrayAdapter extends ArrayAdapter<PaaCombo>
{
    private final Context context;
    private final ArrayList<PaaCombo> values;
    ArrayList<String> selected;

    public PaaCheckListArrayAdapter(Context context, ArrayList<PaaCombo> objects)
    {
        super(context, R.layout.row_paa_checklist, objects);
        this.context = context;
        this.values = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView;
        
        if(convertView == null)
        	rowView = inflater.inflate(R.layout.row_paa_checklist, parent, false);
        else
        	rowView = convertView;
        
        
        TextView title = (TextView) rowView.findViewById(R.id.paaCombotext);	    
        title.setText(values.get(position).getData_label());
	    
        // The data value is turned into its text form before the lookup, so selected must hold
        // strings such as "12" for a value of 12.
        if(selected.contains(""+values.get(position).getData_value()))
	    	rowView.findViewById(R.id.feedback_img).setVisibility(View.VISIBLE);
	    else
	    	rowView.findViewById(R.id.feedback_img).setVisibility(View.INVISIBLE);
	    
        return rowView;
    }
    
    @Override
    public PaaCombo getItem(int position)
    {
        return values.get(position);
    }

	/**
	 * Keeps the caller's list itself, so changes the caller makes to it show on the next redraw.
	 */
	public void setSelected(ArrayList<String> value) {
		selected = value;
		
	}
}
