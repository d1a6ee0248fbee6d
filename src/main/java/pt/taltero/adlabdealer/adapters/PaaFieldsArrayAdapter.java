/*
 * Lists the fields of a form and lets each field object build its own row through drawRow, given
 * the inflater, the list and the owning activity. getView passes no reused view along, so whatever
 * drawRow returns is shown as is.
 */
package pt.taltero.adlabdealer.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.activities.PaaActivity;
import pt.taltero.adlabdealer.models.PAAfield;

public class PaaFieldsArrayAdapter extends ArrayAdapter<PAAfield>
{
    private final Context context;
    /**
     * Fixed at construction; getItem and drawView index it by position.
     */
    private final PAAfield[] values;
    PaaActivity parent_activity;


    public PaaFieldsArrayAdapter(Context context, PAAfield[] objects, PaaActivity parent_activity)
    {
        super(context, R.layout.list_paa_cats, objects);
        this.context = context;
        this.values = objects;
        this.parent_activity = parent_activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        return drawView(inflater, position, parent);
        
        
    }
    
    @Override
    public PAAfield getItem(int position)
    {
        return values[position];
    }
    
    @SuppressLint("ResourceAsColor")
	private View drawView(LayoutInflater inflater, int position, ViewGroup parent)
    {
    	// Here parent is the list view, not the activity; the activity comes separately from the
    	// constructor.
    	return values[position].drawRow(inflater, parent, parent_activity);
    	
    }
}
