/*
 * Lists category labels and narrows them by a case-insensitive prefix typed by the user. The
 * constructor keeps two arrays: values, which getView, getItem and getCount read, and stored_vals,
 * a fixed copy of the full set. Each filter pass searches stored_vals in performFiltering, and
 * publishResults then swaps values for the matches and refreshes the list. Because of this,
 * successive filters never stack on an already narrowed set.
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
import pt.taltero.adlabdealer.models.PAACategory;

public class PaaCatsArrayAdapter extends ArrayAdapter<PAACategory>  implements Filterable
{
    private final Context context;
    private PAACategory[] values;
    private final PAACategory[] stored_vals;

    public PaaCatsArrayAdapter(Context context, PAACategory[] objects)
    {
        super(context, R.layout.list_paa_cats, objects);
        this.context = context;
        this.values = objects;
        // Cloned so that filtering, which replaces values, can always start again from the full
        // set.
        this.stored_vals = values.clone();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView;
        
        if(convertView == null)
        	rowView = inflater.inflate(R.layout.list_paa_cats, parent, false);
        else
        	rowView = convertView;
        
        
        TextView title = (TextView) rowView.findViewById(R.id.paaName);	    
        title.setText(values[position].getLabel());
	    	    
        
	    
        return rowView;
    }
    
    @Override
    public PAACategory getItem(int position)
    {
        return values[position];
    }

    /**
     * Counted from values rather than the base adapter's list, so the row count follows the
     * current filter result.
     */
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
            	values = (PAACategory[]) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) 
            {
            	FilterResults results = new FilterResults();
            	
            	// A null or empty constraint restores the full set, as a fresh copy.
            	if(constraint == null || constraint.length()==0)
            	{
            		results.values = stored_vals.clone();
            		results.count = stored_vals.length;
            		return results;
            	}
            	
            	ArrayList<PAACategory> temp=new ArrayList<PAACategory>();
                PAACategory[] all = stored_vals.clone();
            	
            	//Matching every value
            	for(PAACategory p : all)
            	{
            		// Both sides are upper-cased, so typing "ca" keeps a label "Cars" but drops
            		// "Boats" and "Scars", which only contain it.
            		if(p.getLabel().toUpperCase().startsWith(constraint.toString().toUpperCase()))
            			temp.add(p);
            	}
     
                results.values = temp.toArray(new PAACategory[temp.size()]);
                results.count = temp.size();
                return results;
            }
        };
    	
    	return f;
	}

    
    
    
    
    
    
}
