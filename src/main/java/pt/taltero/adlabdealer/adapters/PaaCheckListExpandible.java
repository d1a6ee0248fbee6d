/*
 * Shows combo options grouped under category headings, ticks each option whose value is in the
 * selected list, and toggles that selection when an option row is tapped. The constructor numbers
 * the map's keys in the map's iteration order, and every group lookup goes through that
 * index-to-key table into the option lists. The selected list is shared with the caller through
 * setSelected, which must be called before any child row is drawn or tapped. Each group header
 * expands its group every time it is drawn.
 */
package pt.taltero.adlabdealer.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.models.PaaCombo;
import pt.taltero.lib.util.Log;

@SuppressLint("UseSparseArrays")
public class PaaCheckListExpandible extends BaseExpandableListAdapter
{
    private final Context context;
    private HashMap<String, ArrayList<PaaCombo>> values;
    private HashMap<Integer, String> categories;
    ArrayList<String> selected;

    public PaaCheckListExpandible(Context context, HashMap<String, ArrayList<PaaCombo>> values)
    {
        this.context = context;
        this.values = values;
        this.categories = new HashMap<Integer, String>();
        // Group positions follow the key set's iteration order, which a HashMap does not tie to
        // insertion or sorted order. The same index serves both the headers and their children.
        int i = 0;
        Set<String> cats = values.keySet();
        for(String cat : cats)
        {
        	Log.i("Categoria: " + cat);
        	categories.put(i, cat);
        	i++;
        }
        
    }
    
    
    
    public void setSelected(ArrayList<String> value) {
		selected = value;
	}



	@Override
	public PaaCombo getChild(int groupPosition, int childPosition) {
		return values.get( categories.get(groupPosition) ).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Uses the option's own id, which hasStableIds promises stays tied to that option.
		return values.get( categories.get(groupPosition) ).get(childPosition).getId();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
	View rowView;
    
    if(convertView == null)
    {
     LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    	 rowView = inflater.inflate(R.layout.list_paa_combo_expanded, parent, false);
    }
    else
    	rowView = convertView;
    
    
    TextView title = (TextView) rowView.findViewById(R.id.paaCombotext);	    
    title.setText(getChild(groupPosition, childPosition).getData_label());
    
    if(selected.contains(getChild(groupPosition, childPosition).getData_value()))
    	rowView.findViewById(R.id.feedback_img).setVisibility(View.VISIBLE);
    else
    	rowView.findViewById(R.id.feedback_img).setVisibility(View.INVISIBLE);
    
   final PaaCombo item = getChild(groupPosition, childPosition);
    
    // Tapping removes the first entry equal to the option's value in text form, or adds it if
    // absent, then redraws so the tick follows. The early return stops after a single removal.
    rowView.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) 
		{
			for(int i = 0; i < selected.size();i++)
			{
				if(selected.get(i).equals(""+item.getData_value()))
				{
					selected.remove(i);
					notifyDataSetChanged();
					Log.i("contains!!!");
					return;
				}
			}
			selected.add(""+item.getData_value());
			Log.i("not contains!!!");
			notifyDataSetChanged();
			
		}
	});
    
    
	return rowView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return values.get( categories.get(groupPosition) ).size();
	}

	@Override
	public String getGroup(int i) {
		return categories.get(i);
	}

	@Override
	public int getGroupCount() {
		return categories.size();
	}

	@Override
	public long getGroupId(int i) {
		return i;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		View rowView;
	    
	    if(convertView == null)
	    {
	    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	rowView = inflater.inflate(R.layout.list_paa_checklist_group, parent, false);
	    }
	    else
	    	rowView = convertView;
	    
	    
	    TextView title = (TextView) rowView.findViewById(R.id.paaCombotext);	    
	    title.setText(getGroup(groupPosition));
	    
	    // The parent is cast to ExpandableListView, so this adapter only works inside one.
	    // Expanding on each draw keeps each drawn group open.
	    ExpandableListView mExpandableListView = (ExpandableListView) parent;
	    mExpandableListView.expandGroup(groupPosition);
	    
		return rowView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
