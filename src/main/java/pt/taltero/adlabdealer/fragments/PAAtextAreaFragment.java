/*
 * Edits one free-text field of the ad held by the hosting PaaActivity, with an optional
 * regular-expression check. newInstance packs the field key, group id, regex and rejection message
 * into the arguments. onCreateView reads them back, loads the field's current value into the text
 * box and sets the action bar title. The save action then checks the text and either stores it
 * through setTextField or shows the message.
 */
package pt.taltero.adlabdealer.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import pt.taltero.adlabdealer.AdlabApplication;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.activities.PaaActivity;
import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.models.Ad_attr;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.lib.interfaces.ResumableFragment;
import pt.taltero.lib.util.Log;
import pt.taltero.mvtracking.MVTrackingOLD.MVTracking;

/**
 * Fragment to insert (edit) paragraph field data
 *
 * @see Fragment
 */
public class PAAtextAreaFragment extends Fragment implements ResumableFragment{

    PaaActivity parent_activity;
    String key;
    int group_id;

    EditText text_area;


    /**
     * Message shown when a check fails. validation_regex is the pattern the whole text must match,
     * and an empty pattern means no check.
     */
    String validation_text;
    String validation_regex;


    public PAAtextAreaFragment() {

    }


    public static PAAtextAreaFragment newInstance(int group_id, String key, String validation_regex, String validation_text) {
        PAAtextAreaFragment f = new PAAtextAreaFragment();

        Bundle args = new Bundle();
        args.putInt("group_id", group_id);
        args.putString("key", key);

        args.putString("validation_regex", validation_regex);
        args.putString("validation_text", validation_text);

        f.setArguments(args);
        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enables the options-menu callbacks below for this fragment.
        this.setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_paa_textarea, container, false);

        parent_activity = (PaaActivity) getActivity();

        Util.sendAnalytic((AdlabApplication) getActivity().getApplication(), "PAA Field Textarea");
        MVTracking.getInstance(this.getActivity().getApplicationContext()).track_click(this.getActivity().getApplicationContext(), Config.getMVTrackingUrl(), 16);


        text_area = (EditText) rootView.findViewById(R.id.paa_textarea);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            text_area.requestFocus();
        }

        Bundle args = getArguments();

        key = args.getString("key");

        validation_regex = args.getString("validation_regex");
        validation_text = args.getString("validation_text");

        group_id = args.getInt("group_id", 0);

        // An empty key skips loading, so the box starts blank, but the title is still set from the
        // key.
        if (!key.equals("")) {

            Ad_attr field = parent_activity.getfield(key);

            if (field != null) {
                text_area.setText(field.getValue());
            }
        }

        parent_activity.setActiobarTitle(parent_activity.getFieldLabel(key));

        return rootView;
    }




    @Override
    public void onResumeFragment(){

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
        if (item.getItemId() == R.id.action_save) {

            String text_to_save = text_area.getText().toString();

            // The keyboard is closed before the check, so it is hidden whether the text is
            // accepted or rejected.
            Util.closeKeyboard(getActivity(), text_area.getWindowToken());

            // String.matches needs the whole text to match. With regex "[0-9]+", "123" is stored
            // but "12a" is rejected. An empty regex accepts any text.
            if (text_to_save.matches(validation_regex) || validation_regex.equals("")) {
                parent_activity.setTextField(key, text_to_save);
                // Only accepted text closes the editor.
                parent_activity.getSupportFragmentManager().popBackStack();
            } else {

                // Rejected text is not stored, and the dialog shows validation_text. The editor
                // stays open with the text, so the user can correct it.
                Util.showInfoDialog(validation_text, parent_activity);
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
