/*
 * Shows a searchable list of choice options for one ad field and writes the chosen value and label
 * back to the hosting PaaActivity. Options come from a local SQLite helper, queried by the field
 * key, the activity's type id and a field id. When the first label is numeric, the list is sorted
 * by numeric value. Tapping a row saves it with setComboField and pops the back stack, except for
 * the "other" row of a ComboTableOther field, which first asks for free text. The action bar's
 * search box filters the ListView's text filter, and the remove action clears the field.
 */
package pt.taltero.adlabdealer.fragments;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;

import pt.taltero.adlabdealer.AdlabApplication;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.activities.PaaActivity;
import pt.taltero.adlabdealer.adapters.PaaComboArrayAdapter;
import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.models.Ad_attr;
import pt.taltero.adlabdealer.models.PaaCombo;
import pt.taltero.adlabdealer.sqlite.PAAComboSql;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.lib.interfaces.ResumableFragment;
import pt.taltero.mvtracking.MVTrackingOLD.MVTracking;

public class PAAComboFragment extends Fragment implements ResumableFragment,SearchView.OnQueryTextListener {
	public static final String ARG_FIELD_ID = "field_id";
	PaaComboArrayAdapter adapter;
	PaaCombo[] combo_fields;
	PaaActivity parent_activity;
	ListView listview;
	SearchView searchView;
	String data_type;
	String key;
	/**
	 * Data value of the current choice, seeded in onCreateView from the activity's field,
	 * overwritten on each row click and read again by the dialog's OK button when it saves the
	 * entry.
	 */
	String selected;
	String selected_friendly;
	String label;
	int paaFieldID=0;
	
	/**
	 * Packs the arguments that onCreateView reads back under the same keys; a missing field id is
	 * read back as 0.
	 */
	public static PAAComboFragment newInstance(String data_type,String key,String label,final int paaFieldID) {
    	PAAComboFragment f = new PAAComboFragment();
        Bundle args = new Bundle();
        args.putString("data_type", data_type);
        args.putString("key", key);
        args.putString("label", label);
        args.putInt(ARG_FIELD_ID, paaFieldID);
        pt.taltero.lib.util.Log.i("key: " + key);
        f.setArguments(args);
        return f;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onPrepareOptionsMenu would not run and the search and remove items would
		// never appear.
		setHasOptionsMenu(true);		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list_paa, container, false);
		Util.sendAnalytic((AdlabApplication) getActivity().getApplication(),"PAA Field Combobox");
		MVTracking.getInstance(getActivity().getApplicationContext()).track_click(getActivity().getApplicationContext(), Config.getMVTrackingUrl(),18);
		parent_activity = (PaaActivity)getActivity();
		// Forces the menu to be prepared again so this fragment's menu replaces the previous
		// screen's menu.
		parent_activity.supportInvalidateOptionsMenu();
		Bundle args = getArguments();
		data_type = args.getString("data_type") ;
		key = args.getString("key") ;
		label = args.getString("label");
		paaFieldID = args.getInt(ARG_FIELD_ID,0);
		PAAComboSql comboHelper = new PAAComboSql(parent_activity);
        comboHelper.open();
        // The helper is opened before the query and closed right after, so the whole option list
        // is held in combo_fields.
        combo_fields  = comboHelper.getPaaComboWithFieldID(key,parent_activity.get_type_id(),paaFieldID);
		comboHelper.close();

		// numeric labels are sorted by value, the rest alphabetically
		if (combo_fields.length > 0){
			PaaCombo firstCombo = combo_fields[0];
			// Only the first label decides whether to sort; if it is text, the list keeps its
			// database order even when later labels are numbers.
			if (NumberUtils.isNumber(firstCombo.getData_label())){
				// Arrays.asList gives a fixed-size list backed by combo_fields, so sorting it
				// reorders the array itself.
				List<PaaCombo> dataArray=Arrays.asList(combo_fields);
				Collections.sort(dataArray, new Comparator<PaaCombo>() {
					@Override
					public int compare(PaaCombo paaCombo, PaaCombo paaCombo2) {
						if (NumberUtils.isNumber(paaCombo.getData_label()) && NumberUtils.isNumber(paaCombo2.getData_label())){
							// Comparing as floats puts "9" before "10", where string order would
							// put "10" first; for example "10", "2", "abc" sorts to "2", "10",
							// "abc".
							return Float.compare(Float.parseFloat(paaCombo.getData_label()), Float.parseFloat(paaCombo2.getData_label()));
						}else if (NumberUtils.isNumber(paaCombo.getData_label()) || NumberUtils.isNumber(paaCombo2.getData_label())){
							// A numeric label comes before a text one, so the order stays the same
							// whatever pairs are compared.
							return NumberUtils.isNumber(paaCombo.getData_label()) ? -1 : 1;
						}else{
							// Two text labels compare with String.compareTo.
							return paaCombo.getData_label().compareTo(paaCombo2.getData_label());
						}
					}
				});

				combo_fields = dataArray.toArray(new PaaCombo[0]);
			}
		}

		pt.taltero.lib.util.Log.i("combo n: "+combo_fields.length);
		selected="";
		selected_friendly="";
		// With an empty key no field is looked up, so selected stays "" and no row is marked.
		if (!key.equals("")){
			Ad_attr field = parent_activity.getfield(key);
			
			if (field !=null){
				selected = field.getValue();
				selected_friendly = field.getFriendly_value();
				
			}
		}
		listview = (ListView) rootView.findViewById(R.id.listpaa);
        adapter = new PaaComboArrayAdapter (container.getContext(),combo_fields);
        adapter.setSelected(selected);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	 
            @Override
            public void onItemClick(AdapterView<?> parent, final View v, int position,long id) {
                final PaaCombo item = (PaaCombo) parent.getItemAtPosition(position);
                 // Set before the branch, so on the "other" row selected is already "-2" when the
                 // dialog later saves it.
                 selected=item.getData_value();
                // "-2" is the "other" option, which asks for a free text value
                if (data_type.equals("ComboTableOther") && selected.equals("-2")){
                	showDialog();
                }else{
                	selected_friendly = item.getData_label();
	                adapter.setSelected(selected);
	                adapter.notifyDataSetChanged();
	                pt.taltero.lib.util.Log.i("clicked"+selected);
	                parent_activity.setComboField(key, ""+selected, selected_friendly);

                 // Returns to the previous screen once the value has been handed to the activity.
                 parent_activity.getSupportFragmentManager().popBackStack();
                }

            }
       });

        // Enables the filter that onQueryTextChange drives through setFilterText and
        // clearTextFilter.
        listview.setTextFilterEnabled(true);
		return rootView;
	}

	@Override
	public void onResumeFragment() {		
		
	}
	@Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clears items left by other screens; the menu is rebuilt on every preparation, so
        // searchView is reassigned each time.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.paa_combo_menu,menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(this);
        pt.taltero.lib.util.Log.i("draw menu");
        
        super.onPrepareOptionsMenu(menu);
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = false;
		// Remove stores an empty value and label for the field, then leaves the list.
		if (item.getItemId()==R.id.action_remove){
				parent_activity.setComboField(key, "", "");
				adapter.notifyDataSetChanged();
				parent_activity.getSupportFragmentManager().popBackStack();
				return true;
		} else{
				retVal = super.onOptionsItemSelected(item);
		}
		
		return retVal;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	       
		// Only defers to the superclass; the menu is built in onPrepareOptionsMenu.
		super.onCreateOptionsMenu(menu, inflater);
	}


	@Override
	public boolean onQueryTextChange(String newtext) {
		 // An empty query clears the filter so every row shows again.
		 if( TextUtils.isEmpty(newtext)){
			 listview.clearTextFilter();
	    } 
	    else { 
	    	listview.setFilterText(newtext.toString());
	    }
		return true;
	}
	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves the submit to the SearchView's default handling; filtering
		// already happens as the text changes.
		return false;
	}
	/**
	 * Builds the free-text prompt for the "other" option, titled with the field label and
	 * prefilled with the current friendly value.
	 */
	private void showDialog(){
		LayoutInflater li = LayoutInflater.from(parent_activity);
		View promptsView = li.inflate(R.layout.paa_edittext_prompt, null);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				parent_activity);
		alertDialogBuilder.setView(promptsView);
		
		alertDialogBuilder.setTitle(label);
		
		final EditText userInput = (EditText) promptsView
				.findViewById(R.id.textEdit);
		userInput.setText(selected_friendly);
		alertDialogBuilder
				.setCancelable(true)
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Cancel keeps the field unchanged and stays on the list.
								dialog.cancel();
							}
						})
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// get user input and store it in the field
								String value_to_save = userInput.getText().toString();
								// Empty input only closes the dialog; nothing is saved and the
								// list stays open.
								if (value_to_save.equals("")){
									dialog.dismiss();
								}else{
									selected_friendly=value_to_save;
									// Marks the "other" row; the value saved below is still "-2",
									// with the typed text as its friendly label.
									adapter.setSelected("-2");
					                adapter.notifyDataSetChanged();
									dialog.dismiss();
									 parent_activity.setComboField(key, ""+selected, selected_friendly);
									 parent_activity.getSupportFragmentManager().popBackStack();
								}
							}
						});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}


}
