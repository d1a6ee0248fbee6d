/*
 * Lets the user pick several values for one ad field of the hosting PaaActivity. onCreateView
 * loads the options from PAAComboSql as named groups and preselects the field's current value. It
 * then shows an expandable list unless there is exactly one group, in which case it shows a flat
 * list where tapping an item toggles it. The Save menu action writes the selection back to the
 * activity as a string and pops the back stack.
 */
package pt.taltero.adlabdealer.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import pt.taltero.adlabdealer.AdlabApplication;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.activities.PaaActivity;
import pt.taltero.adlabdealer.adapters.PaaCheckListArrayAdapter;
import pt.taltero.adlabdealer.adapters.PaaCheckListExpandible;
import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.models.Ad_attr;
import pt.taltero.adlabdealer.models.PaaCombo;
import pt.taltero.adlabdealer.sqlite.PAAComboSql;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.lib.interfaces.ResumableFragment;
import pt.taltero.lib.util.Log;
import pt.taltero.mvtracking.MVTrackingOLD.MVTracking;

public class PAACheckListFragment extends Fragment implements ResumableFragment {

	private static final String ARG_DATA_TYPE = "data_type";
	private static final String ARG_KEY = "key";
	public static final String ARG_FIELD_ID = "field_id";

	/**
	 * Cast in onCreateView, and onOptionsItemSelected depends on it, so the Save action needs the
	 * view to have been created.
	 */
	PaaActivity parent_activity;
	PaaCombo[] combo_fields;

	PaaCheckListArrayAdapter adapter;
	/**
	 * Holds the data values as strings, so an option with value 5 is stored as "5". The same list
	 * object is given to whichever adapter is in use.
	 */
	ArrayList<String> selected;

	String data_type;
	String key;

	/**
	 * Stays 0 when the argument is missing.
	 */
	int paaFieldID = 0;

	public static PAACheckListFragment newInstance(String data_type, String key, int paaFieldID) {

		PAACheckListFragment f = new PAACheckListFragment();
		Bundle args = new Bundle();
		args.putString(ARG_DATA_TYPE, data_type);
		args.putString(ARG_KEY, key);
		args.putInt(ARG_FIELD_ID, paaFieldID);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Needed for the onPrepareOptionsMenu call that installs the save action.
		this.setHasOptionsMenu(true);

		super.onCreate(savedInstanceState);
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		// analytics
		Util.sendAnalytic((AdlabApplication)getActivity().getApplication(), "PAA Field CheckboxField");

		MVTracking instance_tracking = MVTracking.getInstance(getActivity().getApplicationContext());
		instance_tracking.track_click(getActivity().getApplicationContext(), Config.getMVTrackingUrl(), 19);

		// get arguments
		Bundle args = getArguments();
		this.data_type = args.getString(ARG_DATA_TYPE);
		this.key = args.getString(ARG_KEY);
		paaFieldID = args.getInt(ARG_FIELD_ID, 0);
		selected = new ArrayList<String>();

		parent_activity = (PaaActivity) getActivity();
		// Makes the activity rebuild its menu with this fragment's save action.
		parent_activity.supportInvalidateOptionsMenu();

		// An empty key, a missing field or an empty value all leave the selection empty.
		if (!key.equals("")) {
			Ad_attr field = parent_activity.getfield(key);
			if (field != null && !field.getValue().equals("")) {
				String vals = field.getValue();
				selected = Util.stringToArray(vals);

				Log.i("vals da checklist: " + vals);
			}
		}

		PAAComboSql comboHelper = new PAAComboSql(parent_activity);
		comboHelper.open();
		// Maps each group name to its options, filtered by data type, the activity's type id and
		// the field id.
		HashMap<String, ArrayList<PaaCombo>> fields = comboHelper.getPaaComboHash(data_type, parent_activity.get_type_id(), paaFieldID);
		comboHelper.close();

		ArrayList<PaaCombo> combo_fields_list = new ArrayList<PaaCombo>();
		
		Log.i("fields size: " + fields.size());
		
		View rootView ;
		// Zero groups also take this branch, which gives an empty expandable list.
		if(fields.size() != 1) {
			rootView = inflater.inflate(R.layout.fragment_checklist_expandable, container, false);
			
			ExpandableListView expListView = (ExpandableListView) rootView.findViewById(R.id.list_checklist_expandable);
			
			// Groups always stay expanded: group clicks are consumed
			expListView.setGroupIndicator(null);
			expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
	 
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v,
						int groupPosition, long id) {
					return true;
				}
			});
			// This local adapter hides the field, and the field adapter is only assigned in the
			// flat-list branch.
			PaaCheckListExpandible adapter = new PaaCheckListExpandible(container.getContext(), fields);

			adapter.setSelected(selected);
			
			expListView.setAdapter(adapter);		
			
		}else {
			
			// The single group's options are taken, and the hasNext guard keeps the list empty if
			// there are none.
			Iterator<Map.Entry<String, ArrayList<PaaCombo>>> iterator = fields.entrySet().iterator();
			if(iterator.hasNext()){
				combo_fields_list = iterator.next().getValue();
			}
			
			rootView = inflater.inflate(R.layout.fragment_list_paa, container, false);
			
			ListView listview = (ListView) rootView.findViewById(R.id.listpaa);
			// populate array adapter with fields
			adapter = new PaaCheckListArrayAdapter(container.getContext(), combo_fields_list);

			// mark the previously selected values
			adapter.setSelected(selected);
			listview.setAdapter(adapter);
			// clicking an item toggles its value in the selected list
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// Tapping an item toggles it. With ["3","7"], tapping 7 removes it and leaves
					// ["3"], and tapping 9 then appends it to give ["3","9"]. The adapter is
					// refreshed in both cases.
					PaaCombo item = (PaaCombo) parent.getItemAtPosition(position);
					
					for(int i = 0;i<selected.size();i++) {
						if (selected.get(i).equals(item.getData_value() + "")) {
							selected.remove(i);
							
							adapter.setSelected(selected);
							adapter.notifyDataSetChanged();
							Log.i("contains!!!");
							return;
						}
					}	
					
					selected.add(item.getData_value() + "");
						
					Log.i("not contains!!!");
						
					adapter.setSelected(selected);
					adapter.notifyDataSetChanged();
				}
			});
		}

		return rootView;
	}

	@Override
	public void onResumeFragment() {

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		super.onPrepareOptionsMenu(menu);

		Log.i("create menu");

		// Clearing the menu first leaves only the save action and drops the activity's own items.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.paa_textarea_actions, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean consumed = false;

		if (item.getItemId() == R.id.action_save) {
			// Util.arrayToString turns the list into the field's stored form, and popping the back
			// stack returns to the previous screen.
			parent_activity.setTextField(key, "" + Util.arrayToString(selected));

			parent_activity.getSupportFragmentManager().popBackStack();

			consumed = true;
		} else {
			// Any other item goes to the default handling.
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}
}
