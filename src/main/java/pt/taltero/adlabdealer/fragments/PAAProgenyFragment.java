/*
 * Edits a field made of fourteen free-text entries on the ad held by the hosting PaaActivity.
 * onCreateView binds fourteen EditTexts and reads the stored value for the key passed through
 * newInstance. When a value is found, fill_fields parses it into the values list and update_fields
 * copies that list into the boxes. On the save action, update_values reads the boxes back into
 * values, save_fields serialises them and passes that text and a comma-joined summary to the
 * activity, and the fragment pops itself off the back stack. The index order of values (sire, dam,
 * gs, gd, ds, dd, gss, gsd, gds, gdd, dss, dsd, dds, ddd) must agree across all three methods.
 */
package pt.taltero.adlabdealer.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;

import pt.taltero.adlabdealer.AdlabApplication;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.activities.PaaActivity;
import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.models.Ad_attr;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.lib.interfaces.ResumableFragment;
import pt.taltero.lib.util.Log;
import pt.taltero.mvtracking.MVTrackingOLD.MVTracking;

public class PAAProgenyFragment extends Fragment implements ResumableFragment {

    /**
     * Hosting activity, cast in onCreateView; every load and save goes through it, so the fragment
     * only works inside a PaaActivity.
     */
    PaaActivity parent_activity;
    /**
     * Identifies the field being edited: used to look up the stored value, to set the title and as
     * the target of setComboField.
     */
    String key;
    int group_id;

    EditText sire;
    EditText gs;
    EditText gd;
    EditText gss;
    EditText gsd;
    EditText gds;
    EditText gdd;
    EditText dam;
    EditText ds;
    EditText dd;
    EditText dss;
    EditText dsd;
    EditText dds;
    EditText ddd;


    /**
     * Fourteen strings in the index order shown in update_fields; fill_fields and update_values
     * each replace the whole list rather than editing it in place.
     */
    ArrayList<String> values;

    public PAAProgenyFragment() {

    }

    /**
     * Stores group_id and key in the arguments bundle so they survive re-creation by the
     * framework; onCreateView reads them back under the same names.
     */
    public static PAAProgenyFragment newInstance(int group_id, String key) {
        PAAProgenyFragment f = new PAAProgenyFragment();
        Bundle args = new Bundle();
        args.putInt("group_id", group_id);
        args.putString("key", key);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        this.setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_paa_progeny, container, false);

        // Starts empty so that update_fields and friendly_vals still see a list when no stored
        // value is loaded.
        values = new ArrayList<String>();

        parent_activity = (PaaActivity) getActivity();

        Util.sendAnalytic((AdlabApplication) getActivity().getApplication(), "PAA Field Progeny");

        MVTracking.getInstance(this.getActivity().getApplicationContext()).track_click(this.getActivity().getApplicationContext(), Config.getMVTrackingUrl(), 34);

        sire = (EditText) rootView.findViewById(R.id.sire);


        gs = (EditText) rootView.findViewById(R.id.gs);
        gd = (EditText) rootView.findViewById(R.id.gd);


        gss = (EditText) rootView.findViewById(R.id.gss);
        gsd = (EditText) rootView.findViewById(R.id.gsd);
        gds = (EditText) rootView.findViewById(R.id.gds);
        gdd = (EditText) rootView.findViewById(R.id.gdd);


        dam = (EditText) rootView.findViewById(R.id.dam);


        ds = (EditText) rootView.findViewById(R.id.ds);
        dd = (EditText) rootView.findViewById(R.id.dd);


        dss = (EditText) rootView.findViewById(R.id.dss);
        dsd = (EditText) rootView.findViewById(R.id.dsd);
        dds = (EditText) rootView.findViewById(R.id.dds);
        ddd = (EditText) rootView.findViewById(R.id.ddd);


        Bundle args = getArguments();

        // The arguments must carry a key, because it is dereferenced right away. An empty key
        // skips loading and leaves every box blank, but the title is still set from it.
        key = args.getString("key");
        group_id = args.getInt("group_id", 0);

        if (!key.equals("")) {

            Ad_attr field = parent_activity.getfield(key);
            if (field != null) {

                fill_fields(field.getValue());
            }
        }

        parent_activity.setActiobarTitle(parent_activity.getFieldLabel(key));
        return rootView;
    }


    /**
     * Expects the format save_fields writes, such as "sire1:A;dam1:;...;dam7:B;". Splitting on ';'
     * drops the trailing empty piece and gives exactly 14 items. Each item keeps the text after
     * ':', and any other shape becomes "", so "dam1:" (one piece after the split) loads as empty.
     * Labels are ignored and entries are matched by position. If the count is not 14, the list
     * stays empty and the boxes are left untouched.
     */
    private void fill_fields(String vals) {

        values = new ArrayList<String>();

        String[] items = vals.split(";");

        if(items.length == 14) {

            for (String s : items) {
                String[] val = s.split(":");

                if(val.length == 2) {
                    values.add(val[1]);
                }
                else {
                    values.add("");
                }
            }
        }

        update_fields();

    }

    /**
     * Reads the boxes into a fresh list in the same order update_fields writes them, so a load
     * followed by a save keeps every entry in its own box.
     */
    private void update_values() {
        values = new ArrayList<String>();
        values.add(sire.getText().toString());
        values.add(dam.getText().toString());
        values.add(gs.getText().toString());
        values.add(gd.getText().toString());
        values.add(ds.getText().toString());
        values.add(dd.getText().toString());
        values.add(gss.getText().toString());
        values.add(gsd.getText().toString());
        values.add(gds.getText().toString());
        values.add(gdd.getText().toString());
        values.add(dss.getText().toString());
        values.add(dsd.getText().toString());
        values.add(dds.getText().toString());
        values.add(ddd.getText().toString());
    }


    /**
     * Writes nothing unless the list has exactly 14 entries, so a stored value in another shape
     * leaves the boxes blank instead of failing on a missing index.
     */
    private void update_fields() {

        if (values != null && values.size() == 14) {
            sire.setText(values.get(0));
            dam.setText(values.get(1));

            gs.setText(values.get(2));
            gd.setText(values.get(3));
            ds.setText(values.get(4));
            dd.setText(values.get(5));

            gss.setText(values.get(6));
            gsd.setText(values.get(7));
            gds.setText(values.get(8));
            gdd.setText(values.get(9));

            dss.setText(values.get(10));
            dsd.setText(values.get(11));
            dds.setText(values.get(12));
            ddd.setText(values.get(13));
        }
    }

    /**
     * Joins the non-empty entries with ", " in index order, and blanks leave no double separators.
     * For example, ["A", "", "B", rest empty] gives "A, B", and all blank gives "".
     */
    private String friendly_vals() {

        String ret = "";
        boolean is_first = true;

        for (String str : values) {

            if (!str.equals("")) {

                if (!is_first) {
                    ret += ", ";
                }

                ret += str;
                is_first = false;
            }
        }

        return ret;
    }


    private void save_fields() {


        // Refreshes values from the boxes first. The get calls below rely on the 14 entries that
        // update_values always produces.
        update_values();

        String text_to_save = "";

        // Indices 0 to 13 are written as the pairs sire1/dam1 to sire7/dam7, each as label:value;
        // with every entry ending in ';'. This is the layout fill_fields reads back.
        text_to_save += "sire1:" + values.get(0) + ";";
        text_to_save += "dam1:" + values.get(1) + ";";
        text_to_save += "sire2:" + values.get(2) + ";";
        text_to_save += "dam2:" + values.get(3) + ";";
        text_to_save += "sire3:" + values.get(4) + ";";
        text_to_save += "dam3:" + values.get(5) + ";";
        text_to_save += "sire4:" + values.get(6) + ";";
        text_to_save += "dam4:" + values.get(7) + ";";
        text_to_save += "sire5:" + values.get(8) + ";";
        text_to_save += "dam5:" + values.get(9) + ";";
        text_to_save += "sire6:" + values.get(10) + ";";
        text_to_save += "dam6:" + values.get(11) + ";";
        text_to_save += "sire7:" + values.get(12) + ";";
        text_to_save += "dam7:" + values.get(13) + ";";


        // The activity receives both the serialised text and the readable summary from
        // friendly_vals.
        parent_activity.setComboField(key, text_to_save, friendly_vals());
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
        // Clears the items already present and inflates the shared save menu, so only its actions
        // show while this editor is open.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.paa_textarea_actions, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_save) {


            // Saving comes before the pop, so the activity already holds the new value when the
            // previous screen returns.
            save_fields();
            // The keyboard is closed through each box's window token in turn, since any of the
            // fourteen boxes may hold focus.
            Util.closeKeyboard(getActivity(), sire.getWindowToken());
            Util.closeKeyboard(getActivity(), gs.getWindowToken());
            Util.closeKeyboard(getActivity(), gd.getWindowToken());
            Util.closeKeyboard(getActivity(), gss.getWindowToken());
            Util.closeKeyboard(getActivity(), gsd.getWindowToken());
            Util.closeKeyboard(getActivity(), gds.getWindowToken());
            Util.closeKeyboard(getActivity(), gdd.getWindowToken());
            Util.closeKeyboard(getActivity(), dam.getWindowToken());
            Util.closeKeyboard(getActivity(), ds.getWindowToken());
            Util.closeKeyboard(getActivity(), dd.getWindowToken());
            Util.closeKeyboard(getActivity(), dss.getWindowToken());
            Util.closeKeyboard(getActivity(), dsd.getWindowToken());
            Util.closeKeyboard(getActivity(), dds.getWindowToken());
            Util.closeKeyboard(getActivity(), ddd.getWindowToken());

            parent_activity.getSupportFragmentManager().popBackStack();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
