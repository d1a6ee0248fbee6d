/*
 * Fills each row of a lead list with the author name, the creation date without the hour, and an
 * unread marker. A row is either a reused view or a fresh inflation of row_leads_ad. The marker
 * and background are set in both branches, so a reused row never keeps the previous lead's look.
 */
package pt.taltero.adlabdealer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.models.Lead;
import pt.taltero.adlabdealer.utils.Util;

public class LeadsAdAdapter extends ArrayAdapter<Lead>
{
    private final Context context;
    private final Lead[] values;

    public LeadsAdAdapter(Context context, ArrayList<Lead> objects)
    {
        super(context, R.layout.list_paa_cats, objects);
        this.context = context;
        // Snapshot of the leads taken once here. getView and getItem index this array, so a
        // position must be below the list size at construction.
        values = objects.toArray(new Lead[objects.size()]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView;
        
        if(convertView == null)
        	rowView = inflater.inflate(R.layout.row_leads_ad, parent, false);
        else
        	rowView = convertView;
        
        TextView title = (TextView) rowView.findViewById(R.id.lead_username);	    
        title.setText(values[position].getAuthorName());
	    
	    TextView date = (TextView) rowView.findViewById(R.id.tv_ad_date);
	    date.setText(Util.dateToStringNoHour(values[position].getCreatedOn()));
	    
	    ImageView readed = (ImageView) rowView.findViewById(R.id.msg_counter);
	    
	    
	    // A zero unread count hides the marker and restores the selector background; any other
	    // count shows the marker on white.
	    if(values[position].getUnread() == 0)
	    {
	    	readed.setVisibility(View.GONE);
	    	rowView.setBackgroundResource(R.drawable.selector_paa_drawer_item);
	    }
	    else
	    {
	    	readed.setVisibility(View.VISIBLE);
	    	rowView.setBackgroundResource(R.color.white);
	    }
        
	    
	    
	    
        return rowView;
    }
    
    @Override
    public Lead getItem(int position)
    {
        return values[position];
    }
}
