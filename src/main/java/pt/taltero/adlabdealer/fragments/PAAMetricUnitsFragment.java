/*
 * Lets the user type a number and pick meters or feet for one ad field, then writes the result
 * back to the hosting PaaActivity. onCreateView reads the field key from the arguments, pre-fills
 * the number and unit from the field's current pipe-separated value, and gives the chosen unit
 * index to the list adapter. The save action joins the typed number and the adapter's current
 * selection with '|', stores it under the same key, and closes the screen through the back stack.
 */
package pt.taltero.adlabdealer.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import pt.taltero.adlabdealer.AdlabApplication;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.activities.PaaActivity;
import pt.taltero.adlabdealer.adapters.PaaUnitMetersArrayAdapter;
import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.models.Ad_attr;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.lib.interfaces.ResumableFragment;
import pt.taltero.lib.util.Log;
import pt.taltero.mvtracking.MVTrackingOLD.MVTracking;

public class PAAMetricUnitsFragment extends Fragment implements ResumableFragment {
    public PAAMetricUnitsFragment() {
        // Defaults the unit to index 0, the first entry of the units array built in onCreateView;
        // it only changes when an existing value names feets.
        selected = 0;
    }
    ListView metrics;
    EditText value;
    /**
     * Numeric part of a previously stored value; stays null when the field had no two-part value.
     */
    String number;
    PaaUnitMetersArrayAdapter adapter;
    String key;
    int group_id;
    PaaActivity parent_activity;
    /**
     * Index into the units array handed to the adapter: 0 for the first unit, 1 for the second.
     */
    int selected;





    /**
     * Returns a new instance of this fragment for the given group and field key.
     */
    public static PAAMetricUnitsFragment newInstance(int group_id,String key) {
        PAAMetricUnitsFragment f = new PAAMetricUnitsFragment();
        Bundle args = new Bundle();
        args.putInt("group_id", group_id);
        args.putString("key", key);
        // Arguments survive fragment re-creation, which is why group_id and key travel in the
        // Bundle rather than through the constructor.
        f.setArguments(args);



        return f;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed so the framework calls onPrepareOptionsMenu, where the save action is inflated.
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
        Util.sendAnalytic((AdlabApplication) getActivity().getApplication(),"PAA Field MetricUnits");
        // Reports the screen to analytics and to the click tracker each time the fragment is
        // created, including re-creation.
        MVTracking.getInstance(getActivity().getApplicationContext()).track_click(getActivity().getApplicationContext(), Config.getMVTrackingUrl() , 20);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_paa_metric_units, container, false);
        parent_activity = (PaaActivity) getActivity();
        metrics = (ListView) rootView.findViewById(R.id.list_units); //choose meters or feets
        value = (EditText) rootView.findViewById(R.id.paa_metric_units);//type the value
        // setRawInputType shows a numeric keyboard without replacing the key listener, so input is
        // not filtered to digits the way setInputType would filter it.
        value.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        Bundle args = getArguments();
        key = args.getString("key");
        group_id = args.getInt("group_id",0);
        // For selected value
        if (!key.equals("")) {
            Ad_attr field = parent_activity.getfield(key);// check if the field has some value
            if (field != null) {
                String[] splitted = Util.splitByPipe(field.getValue());
                // Only a value with exactly two parts is restored; for example "12|feets" fills 12
                // and selects index 1, while "12" alone leaves both the text and index 0
                // untouched.
                if (splitted.length == 2) {
                    number = splitted[0];
                    value.setText(number);
                    if (splitted[1].equals("feets")) //selected unit
                        selected = 1;

                }
            }

        }

        // The order here must match the indexes set above: 0 is meters, 1 is feets.
        String[] units = {getString(R.string.meters),
                getString(R.string.feets)
        };

        // The adapter gets the selection only at construction; the save action later reads the
        // current choice back from it.
        adapter = new PaaUnitMetersArrayAdapter(parent_activity,units,this.selected);

        // Assign adapter to ListView
        metrics.setAdapter(adapter);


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
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.paa_textarea_actions, menu);


    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case R.id.action_save:
                String val = value.getText().toString();


                // An empty entry saves nothing and the earlier value is kept, but the screen is
                // still closed below.
                if (!val.equals("")) {
                    // The stored form is the number, '|', then adapter.getSelected(); the restore
                    // code above expects the second part to read feets for the second unit.
                    String text_to_save = val + '|' + adapter.getSelected();
                    Util.closeKeyboard(getActivity(), value.getWindowToken());
                    parent_activity.setTextField(key, text_to_save);
                }

                // Runs whether or not anything was saved, returning to the previous screen.
                parent_activity.getSupportFragmentManager().popBackStack();
                consumed = true;
                break;
            default:
                consumed =  super.onOptionsItemSelected(item);

        }

        return consumed;
    }




}
