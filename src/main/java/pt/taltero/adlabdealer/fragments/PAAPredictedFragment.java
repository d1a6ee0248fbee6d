/*
 * Shows a searchable list of predefined choices for one ad field, loaded from the local combo
 * table, and writes the chosen entry back to PaaActivity. The choices are queried by data type and
 * the ad's type id, with the country id added for the city and region keys. Picking a row,
 * entering a custom value, or using the remove action calls setComboField with the key, and
 * picking or entering a value then pops the back stack. The toolbar SearchView filters the list
 * through the ListView text filter.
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
import pt.taltero.lib.util.Log;
import pt.taltero.mvtracking.MVTrackingOLD.MVTracking;

public class PAAPredictedFragment extends Fragment  implements ResumableFragment,SearchView.OnQueryTextListener {



    PaaComboArrayAdapter adapter;
    ListView listview;
    PaaActivity parent_activity;
    /**
     * Rows are loaded once per view creation; the adapter displays and filters these.
     */
    PaaCombo[] combo_fields ;
    /**
     * After a pick this holds value|label; before any pick it holds only the value part of the
     * existing field.
     */
    String selected ;
    SearchView searchView;
    String data_type;
    String key;
    /**
     * Label part shown to the user, passed to setComboField separately from the pipe string.
     */
    String selected_friendly;


    /**
     * Returns a new instance of this fragment for the given data type and field key.
     */
    public static PAAPredictedFragment newInstance(String data_type,String key) {
        PAAPredictedFragment f = new PAAPredictedFragment();
        Bundle args = new Bundle();
        args.putString("data_type", data_type);
        args.putString("key", key);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Lets this fragment supply the search, custom and remove actions.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_list_paa, container, false);
        parent_activity = (PaaActivity)getActivity();
        // Forces onPrepareOptionsMenu to run again so this fragment's search menu replaces the
        // previous screen's menu.
        parent_activity.supportInvalidateOptionsMenu();
        Util.sendAnalytic((AdlabApplication) getActivity().getApplication(),"PAA Field Predicted");
        MVTracking.getInstance(getActivity().getApplicationContext()).track_click(getActivity().getApplicationContext(), Config.getMVTrackingUrl() , 23);

        Bundle args = getArguments();
        data_type = args.getString("data_type");
        key =  args.getString("key");
        //get all stuff from DB
        PAAComboSql comboHelper = new PAAComboSql(parent_activity);
        comboHelper.open();
        // The location keys need the country filter; every other key uses the two-argument query.
        if (!key.equals("city_name") && !key.equals("region_name")  )
         combo_fields = comboHelper.getPaaCombo(data_type,parent_activity.get_type_id());
        else {
            int country_id = parent_activity.get_country_id();

            combo_fields = comboHelper.getPaaCombo(data_type,parent_activity.get_type_id(),country_id);
        }
        // The helper is closed as soon as the array is filled.
        comboHelper.close();

        selected = "";
        selected_friendly = "";
        if (!key.equals("")) {
            Ad_attr  field = parent_activity.getfield(key);// check if the field has some value
            if (field != null) {
                selected  = field.getValue();
                String[] vals = Util.splitByPipe(selected);
                // Only the first pipe part is kept, so a stored "5|North" preselects 5.
                if (vals.length > 0)
                    selected = vals[0];

            }

        }
        listview = (ListView) rootView.findViewById(R.id.listpaa);


        adapter = new PaaComboArrayAdapter( container.getContext(), combo_fields);
        // The adapter gets the initial value here; later picks update it through setSelected.
        adapter.setSelected(selected);

        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View v,
                                    final int position, long id) {




                PaaCombo item = (PaaCombo) parent.getItemAtPosition(position);

                selected_friendly = item.getData_label();
                // For example value 5 with label North gives "5|North".
                selected = item.getData_value() + "|" + selected_friendly;

                adapter.setSelected(selected);
                adapter.notifyDataSetChanged();



                Log.i("clicked"+selected);

                // Passes both the pipe string and the bare label for this key.
                parent_activity.setComboField(key,""+selected,selected_friendly);

                // The keyboard is closed through the SearchView's window token, and searchView
                // stays null until the menu has been prepared, hence the check.
                parent_activity.getSupportFragmentManager().popBackStack();
                if (searchView != null)
                Util.closeKeyboard(getActivity(), searchView.getWindowToken());
            }
        });


        //  filtering
        listview.setTextFilterEnabled(true);





        return rootView;
    }


    @Override
    public void onResumeFragment() {

    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing and re-inflating on every prepare builds a new SearchView, so its searchable
        // info and query listener are attached again each time.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.paa_search_predicted, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search_predicted);

        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setSubmitButtonEnabled(false);
        searchView.setOnQueryTextListener(this);

        Log.i("draw menu");

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {

             case R.id.action_custom:
                 showCustomDialog();
                 consumed = true;
                 break;
             case R.id.action_remove:

                 // An empty value and label clear the field in the activity.
                 parent_activity.setComboField(key, "" , "");
                 adapter.notifyDataSetChanged();
                 parent_activity.getSupportFragmentManager().popBackStack();

                 consumed = true;
                 break;
            default:
                consumed =  super.onOptionsItemSelected(item);

        }

        return consumed;
    }

    @Override
    public boolean onQueryTextChange(String newtext) {
        // An empty query removes the filter so all rows come back.
        if(TextUtils.isEmpty(newtext)){
            listview.clearTextFilter();
        }
        else {
            listview.setFilterText(newtext.toString());
        }

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; filtering happens
        // only as the text changes.
        return false;
    }

    private void showCustomDialog() {
        final LayoutInflater inflater = LayoutInflater.from(parent_activity);

        View promptsView = inflater.inflate(R.layout.paa_edittext_prompt, null);

        AlertDialog.Builder  alertDialogBuilder = new AlertDialog.Builder(parent_activity);

        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setTitle(parent_activity.getString(R.string.alert_custom_title));

        final EditText userInput = (EditText) promptsView.findViewById(R.id.textEdit);

        alertDialogBuilder.setCancelable(true).setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String value_to_save = userInput.getText().toString();
                if (!value_to_save.equals("")) {
                    selected_friendly = value_to_save;
                    // Custom entries use 0 as the value part, so typing Other stores "0|Other"; an
                    // empty entry saves nothing.
                    selected = "0|" + selected_friendly;
                    adapter.setSelected(selected);
                    adapter.notifyDataSetChanged();


                    Log.i("clicked"+selected);

                    parent_activity.setComboField(key, "" + selected , selected_friendly);

                    parent_activity.getSupportFragmentManager().popBackStack();
                    if (searchView != null)
                        Util.closeKeyboard(getActivity(), searchView.getWindowToken());

                }
            }

        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }
}
