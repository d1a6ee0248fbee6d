/*
 * Lists single-choice combo options, ticks the one whose data value equals the selected value, and
 * narrows the list by a case-insensitive substring of the label. Rows, getItem and getCount all
 * read values. stored_vals keeps the full set that every filter pass starts from, and
 * publishResults replaces values and refreshes the view.
 */
package pt.taltero.adlabdealer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.models.PaaCombo;

public class PaaComboArrayAdapter extends ArrayAdapter<PaaCombo>  implements Filterable
{
    private final Context context;
    private PaaCombo[] values;
    private final PaaCombo[] stored_vals;
    /**
     * Holds the chosen option's data value. setSelected replaces it but does not refresh the list,
     * so the tick moves only on the next redraw.
     */
    String selected ="";

    public PaaComboArrayAdapter(Context context, PaaCombo[] objects)
    {
        super(context, R.layout.list_paa_combo, objects);
        this.context = context;
        this.values = objects;
        // Full-set copy kept for filtering, since each filter result replaces values.
        this.stored_vals = values.clone();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView;
        
        if(convertView == null)
        	rowView = inflater.inflate(R.layout.list_paa_combo, parent, false);
        else
        	rowView = convertView;
        
        
        TextView title = (TextView) rowView.findViewById(R.id.paaCombotext);	    
        title.setText(values[position].getData_label());
	    
        // Exact equality against the data value. Both branches set the image visibility, so a
        // reused row drops a stale tick.
        if(values[position].getData_value().equals(selected))
	    	rowView.findViewById(R.id.feedback_img).setVisibility(View.VISIBLE);
	    else
	    	rowView.findViewById(R.id.feedback_img).setVisibility(View.INVISIBLE);
	    
        return rowView;
    }
    
    @Override
    public PaaCombo getItem(int position)
    {
        return values[position];
    }
    
    public void setSelected(String value)
    {
    	selected = value;
    }

    @Override
    public int getCount()
    {
    	return values.length;
    }
    
	@Override
	public Filter getFilter() 
	{
        Filter f = new Filter(){

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) 
            {
            	values = (PaaCombo[]) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) 
            {
            	FilterResults results = new FilterResults();
            	
            	if(constraint == null || constraint.length()==0)
            	{
            		results.values = stored_vals.clone();
            		results.count = stored_vals.length;
            		return results;
            	}
            	
            	ArrayList<PaaCombo> temp=new ArrayList<PaaCombo>();
                PaaCombo[] all = stored_vals.clone();
            	
            	//Matching every value
            	for(PaaCombo p : all)
            	{
            		// Substring match on upper-cased text, so "AR" keeps both "Cars" and "Guitar".
            		// A null or empty constraint was already answered with the full set above.
            		if(p.getData_label().toUpperCase().contains(constraint.toString().toUpperCase()))
            			temp.add(p);
            	}
     
                results.values = temp.toArray(new PaaCombo[temp.size()]);
                results.count = temp.size();
                return results;
            }
        };
    	
    	return f;
	}

    
}
