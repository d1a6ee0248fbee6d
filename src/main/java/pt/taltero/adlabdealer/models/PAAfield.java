/*
 * Describes one form field and builds the list row that shows and edits its value inside
 * PaaActivity. drawRow picks a layout and a click action from the type string and reads the
 * current value from the activity with getfield. Short values are edited in dialogs built here
 * (showDialog, showAgePickerDialog); richer editors are fragments added to content_frame. Dialogs
 * write back through setTextField or setComboField and then call showFeedback. showFeedback
 * formats the stored value for the row and clears the required highlight, while isRequiredView
 * marks rows that have no value. Multiplefield values are joined with "@@", Age is kept as total
 * months, and Predicted free text is kept as "0|text".
 */
package pt.taltero.adlabdealer.models;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.simonvt.numberpicker.NumberPicker;

import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.activities.PaaActivity;
import pt.taltero.adlabdealer.fragments.DatePickerFragment;
import pt.taltero.adlabdealer.fragments.PAACheckListFragment;
import pt.taltero.adlabdealer.fragments.PAAComboFragment;
import pt.taltero.adlabdealer.fragments.PAAMetricUnitsFragment;
import pt.taltero.adlabdealer.fragments.PAAPicturesFragment;
import pt.taltero.adlabdealer.fragments.PAAPredictedFragment;
import pt.taltero.adlabdealer.fragments.PAAProgenyFragment;
import pt.taltero.adlabdealer.fragments.PAAtextAreaFragment;
import pt.taltero.adlabdealer.sqlite.PAAComboSql;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.adlabdealer.utils.UtilIntercom;
import pt.taltero.lib.util.UtilFragment;

/**
 * Model class for PAA fields
 */
public class PAAfield{
    /**
     * Tag for the Log.d trace written each time drawRow builds a row.
     */
    final static private String TAG="PAAfield";
    /**
     * Numeric field id, passed on to PAAComboFragment and PAACheckListFragment when those editors
     * open.
     */
    private int id;
    private String label;
    private String fieldname;
    private String type;
    private boolean isRequired;
    private String exclusions;
    private int group_id;
    private int internal_id;
    /**
     * The three validation values drive showDialog: validation_title picks the keyboard,
     * validation_regex must fully match the entered text, and validation_error is shown when it
     * does not. An empty regex accepts any input.
     */
    private String validation_error;
    private String validation_regex;
    private String validation_title;
    /**
     * Hint text shown under the prompt in showDialog when it is not empty.
     */
    private String tip;

    /**
     * Stores every argument as given. The validation arguments arrive as title, regex, error,
     * which is not the order the fields are declared in, so callers must keep that order.
     * showDialog calls equals on tip, validation_title and validation_regex, so these must not be
     * null.
     */
    public PAAfield(int id,String label,String fieldname,String type,boolean isRequired,String exclusions,int group_id,int internal_id,String validation_title,String validation_regex,
                    String validation_error,String tip) {
        this.id = id;
        this.label = label;
        this.fieldname = fieldname;
        this.type = type;
        this.isRequired = isRequired;
        this.exclusions=exclusions;
        this.group_id=group_id;
        this.internal_id=internal_id;
        this.validation_error=validation_error;
        this.validation_regex=validation_regex;
        this.validation_title=validation_title;
        this.tip=tip;
    }

    public String getLabel() {
        return label;
    }

    public String getTip() {
        return tip;
    }

    public String getFieldname() {
        return fieldname;
    }

    public String getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public int getInternal_id() {
        return internal_id;
    }

    public int getGroup_id() {
        return group_id;
    }

    public boolean isRequired() {
        return isRequired;
    }

    /**
     * Same value as getFieldname; this is the key the activity uses to store and look up this
     * field's value.
     */
    public String getKey(){
        return fieldname;
    }

    /**
     * Called for rows that have no value yet. A required field gets the orange background on the
     * marker strip and any other field gets a transparent one. showFeedback clears the strip again
     * once a value is present.
     */
    private void isRequiredView(View rowView){
        LinearLayout l=(LinearLayout) rowView.findViewById(R.id.required);
        if(isRequired){
            l.setBackgroundResource(R.color.orange_required_field);
        }else{
            l.setBackgroundResource(R.color.transparent);
        }
    }


    /**
     * Returns a new row view for this field. The type string selects the layout and the click
     * behaviour, and any unmatched type falls through to the last branch, which uses the plain
     * text dialog. Nearly every branch follows the same steps: look up the stored value, show the
     * required marker when it is absent or feedback when it is present, set the label, then attach
     * the editor.
     */
    public View drawRow(LayoutInflater inflater,ViewGroup parent,final PaaActivity parent_activity){
        Log.d(TAG, "[drawRow] " + fieldname + " / " + type );
        View rowView;
        // These three types are edited in the inline dialog. The row is final so the click
        // listener can pass it to showDialog for refreshing afterwards.
        if(type.equals("Textfield") || type.equals("PasswordField") || type.equals("Multiplefield")) {
            final View row = inflater.inflate(R.layout.paa_edittext, parent, false);
            TextView title = (TextView) row.findViewById(R.id.paaEdittext);
            Ad_attr text_attr=parent_activity.getfield(fieldname);
            if(text_attr==null){
                isRequiredView(row);
            }else{
                showFeedback(row,text_attr.getValue(),parent_activity);
            }
            title.setText(label);
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showDialog(parent_activity, row);
                }
            });
            rowView = row;
        }else if(type.equals("Checkbox")){
            rowView = inflater.inflate(R.layout.paa_checkbox, parent,false);
            isRequiredView(rowView);
            CheckBox c=(CheckBox) rowView.findViewById(R.id.paaCheckbox);
            // The initial state is set before the listener is attached, so restoring the value
            // does not call setCheckbox. Each later toggle is saved at once.
            c.setChecked(parent_activity.getCheckbox(fieldname));
            c.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    parent_activity.setCheckbox(fieldname, isChecked);
                }
            });
            final TextView title = (TextView) rowView.findViewById(R.id.paaCheckboxName);
            title.setText(label);

        }else if(type.equals("Textarea")){
            View row = inflater.inflate(R.layout.paa_edittext, parent,false);
            final TextView title = (TextView) row.findViewById(R.id.paaEdittext);
            Ad_attr text_attr=parent_activity.getfield(fieldname);
            if(text_attr==null){
                isRequiredView(row);
            }else{
                showFeedback(row,text_attr.getValue(),parent_activity);
            }
            row.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            PAAtextAreaFragment paaFragment = PAAtextAreaFragment.newInstance(group_id,fieldname,validation_regex,validation_error);
                            UtilFragment.addFragment(parent_activity, paaFragment, R.id.content_frame, "PAAtextAreaFragment");
                        }
                    }
            );
            title.setText(label);
            rowView = row;
        }else if(type.equals("Progeny")){
            View row = inflater.inflate(R.layout.paa_edittext, parent,false);
            final TextView title = (TextView) row.findViewById(R.id.paaEdittext);
            Ad_attr text_attr=parent_activity.getfield(fieldname);
            if(text_attr==null){
                isRequiredView(row);
            }else{
                showFeedback(row,parent_activity.getFriendlyName(fieldname),parent_activity);
            }
            row.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            PAAProgenyFragment paaFragment = PAAProgenyFragment.newInstance(group_id,fieldname);
                            UtilFragment.addFragment(parent_activity, paaFragment, R.id.content_frame, "PAAProgenyFragment");
                        }
                    }
            );
            title.setText(label);
            rowView = row;
        }else if(type.equals("Metric_Units")){
            View row = inflater.inflate(R.layout.paa_edittext, parent,false);
            final TextView title = (TextView) row.findViewById(R.id.paaEdittext);
            Ad_attr text_attr=parent_activity.getfield(fieldname);
            if(text_attr==null){
                isRequiredView(row);
            }else{
                showFeedback(row,text_attr.getValue().replace("|", " "),parent_activity);
            }
            row.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            PAAMetricUnitsFragment paaFragment = PAAMetricUnitsFragment.newInstance(group_id,fieldname);
                            UtilFragment.addFragment(parent_activity, paaFragment, R.id.content_frame, "PAAtextAreaFragment");
                        }
                    }
            );
            title.setText(label);
            rowView = row;
        }else if(type.equals("ComboBox") || type.equals("ComboTable") || type.equals("ComboTableOther") || type.equals("Predicted")){
            final View row = inflater.inflate(R.layout.paa_edittext, parent,false);
            final TextView title = (TextView) row.findViewById(R.id.paaEdittext);
            Ad_attr text_attr = parent_activity.getfield(fieldname);
            if (text_attr == null) {
                isRequiredView(row);
            } else {
                Ad_attr combo = parent_activity.getfield(fieldname);
                if (combo == null) {
                    showFeedback(row, "", parent_activity);
                } else {
                    showFeedback(row, parent_activity.getFriendlyName(fieldname), parent_activity);
                }
            }
            row.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            // Predicted fields check whether the local combo table has values for
                            // this field and the activity's type id. city_name and region_name are
                            // also narrowed by country id. The helper is opened before the query
                            // and closed right after.
                            if (type.equals("Predicted")) {
                                // use the predicted list when values are stored, otherwise free text
                                PAAComboSql comboHelper = new PAAComboSql(parent_activity);
                                comboHelper.open();
                                boolean haveComboVals;
                                if (fieldname.equals("city_name") || fieldname.equals("region_name")) {
                                    int country_id = parent_activity.get_country_id();
                                    haveComboVals = comboHelper.haveComboVals(fieldname, parent_activity.get_type_id(), country_id);
                                } else {
                                    haveComboVals = comboHelper.haveComboVals(fieldname, parent_activity.get_type_id());
                                }
                                comboHelper.close();
                                // When stored values exist, the picker fragment is used. Otherwise
                                // the user types free text in the inline dialog.
                                if (haveComboVals) {
                                    PAAPredictedFragment paaFragment = PAAPredictedFragment.newInstance(fieldname, fieldname);
                                    UtilFragment.addFragment(parent_activity, paaFragment, R.id.content_frame, "PAAtextAreaFragment");
                                } else {
                                    showDialog(parent_activity, row);
                                }
                            } else {
                                // The remaining combo types open PAAComboFragment with the type,
                                // key, label and id, so it can load the right list.
                                PAAComboFragment paaFragment = PAAComboFragment.newInstance(type, fieldname,label,id);
                                UtilFragment.addFragment(parent_activity, paaFragment, R.id.content_frame, "PAAtextAreaFragment");
                            }
                        }
                    }
            );
            title.setText(label);
            rowView = row;
        }else if(type.equals("CheckboxField")){
            View row = inflater.inflate(R.layout.paa_edittext, parent,false);
            final TextView title = (TextView) row.findViewById(R.id.paaEdittext);
            Ad_attr text_attr=parent_activity.getfield(fieldname);
            if(text_attr==null){
                isRequiredView(row);
            }else{
                showFeedback(row, text_attr.getValue(), parent_activity);
            }
            row.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            PAACheckListFragment paaFragment = PAACheckListFragment.newInstance(fieldname, fieldname, id);
                            UtilFragment.addFragment(parent_activity, paaFragment, R.id.content_frame, "PAAtextAreaFragment");
                        }
                    }
            );
            title.setText(label);
            rowView = row;
        }else if(type.equals("Date") || type.equals("YearMonth_CC")){
            View row = inflater.inflate(R.layout.paa_edittext, parent,false);
            final TextView title = (TextView) row.findViewById(R.id.paaEdittext);
            Ad_attr text_attr=parent_activity.getfield(fieldname);
            if(text_attr==null){
                isRequiredView(row);
            }else{
                showFeedback(row, text_attr.getValue(), parent_activity);
            }
            title.setText(label);
            row.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            boolean fullDate="Date".equals(type);
                            DialogFragment newFragment = DatePickerFragment.newInstance(fieldname,fullDate);
                            newFragment.show(parent_activity.getSupportFragmentManager(), "datePicker");
                        }
                    });
            rowView = row;
        }else if(type.equals("JQPhotos")){
            View row = inflater.inflate(R.layout.paa_edittext, parent,false);
            final TextView title = (TextView) row.findViewById(R.id.paaEdittext);
            Ad_attr text_attr=parent_activity.getfield(fieldname);
            if(text_attr==null){
                isRequiredView(row);
            }else{
                showFeedback(row, text_attr.getValue(), parent_activity);
            }
            row.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            PAAPicturesFragment paaFragment = PAAPicturesFragment.newInstance(fieldname);
                            UtilFragment.addFragment(parent_activity, paaFragment, R.id.content_frame, "PAAPicturesFragment");
                        }
                    }
            );
            title.setText(label);
            rowView = row;
        }else if(type.equals("Age")){
            final View row = inflater.inflate(R.layout.paa_edittext, parent,false);
            final TextView title = (TextView) row.findViewById(R.id.paaEdittext);
            Ad_attr text_attr=parent_activity.getfield(fieldname);
            if(text_attr==null){
                isRequiredView(row);
            }else{
                showFeedback(row, text_attr.getValue(), parent_activity);
            }
            title.setText(label);
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showAgePickerDialog(parent_activity, row);
                }
            });
            rowView = row;
        }else{
            final View row = inflater.inflate(R.layout.paa_edittext, parent,false);
            final TextView title = (TextView) row.findViewById(R.id.paaEdittext);
            Ad_attr text_attr=parent_activity.getfield(fieldname);
            if(text_attr==null){
                isRequiredView(row);
            }else{
                showFeedback(row, text_attr.getValue(), parent_activity);
            }
            title.setText(label);
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showDialog(parent_activity, row);
                }
            });
            rowView = row;
        }

        return rowView;
    }

    /**
     * Builds and shows the text prompt for this field. It sets hints, picks the keyboard from
     * validation_title, fills in the stored value, and on OK validates and saves the input, then
     * refreshes rowView through showFeedback.
     */
    private void showDialog(final PaaActivity parent_activity,final View rowView){
        LayoutInflater li = LayoutInflater.from(parent_activity);
        // The view is inflated with a null parent because the AlertDialog provides its own
        // container.
        View promptsView = li.inflate(R.layout.paa_edittext_prompt, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(parent_activity);
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setTitle(label);
        final EditText userInput = (EditText) promptsView.findViewById(R.id.textEdit);
        final EditText userInput2 = (EditText) promptsView.findViewById(R.id.textEdit2);
        // The tip must be non-null, because equals is called on it directly; an empty tip leaves
        // the tip view in its layout default state.
        if(!tip.equals("")) {
            TextView tv_tip = (TextView) promptsView.findViewById(R.id.textTip);
            tv_tip.setText(tip);
            tv_tip.setVisibility(View.VISIBLE);
        }
        // Only Multiplefield shows the second box. "name" gets first-name and last-name hints.
        // Other fields split the label on "/", so "Width / Height" gives the hints "Width" and
        // "Height". A label with no "/" leaves both hints unset.
        if(type.equals("Multiplefield")){
            userInput2.setVisibility(View.VISIBLE);
            if(fieldname.equals("name")){
                userInput.setHint(parent_activity.getString(R.string.fname));
                userInput2.setHint(parent_activity.getString(R.string.lname));
            }else {
                String[] arr2 = label.split("/");
                if (arr2.length > 1) {
                    userInput.setHint(arr2[0].trim());
                    userInput2.setHint(arr2[1].trim());
                }
            }

        }
        // setRawInputType changes only the requested keyboard, not how the text is displayed. A
        // validation_title that matches none of these branches keeps the layout's own input type.
        if(validation_title.equals("url")){
            userInput.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            userInput2.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        }else if(validation_title.equals("price")){
            userInput.setRawInputType(Configuration.KEYBOARD_QWERTY| InputType.TYPE_NUMBER_VARIATION_NORMAL);
            userInput2.setRawInputType(Configuration.KEYBOARD_QWERTY| InputType.TYPE_NUMBER_VARIATION_NORMAL);
        }else if(validation_title.equals("phone")){
            userInput.setRawInputType(Configuration.KEYBOARD_QWERTY| InputType.TYPE_CLASS_PHONE);
            userInput2.setRawInputType(Configuration.KEYBOARD_QWERTY| InputType.TYPE_CLASS_PHONE);
        }else if(validation_title.equals("only number")){
            userInput.setRawInputType(Configuration.KEYBOARD_QWERTY| InputType.TYPE_NUMBER_VARIATION_NORMAL);
            userInput2.setRawInputType(Configuration.KEYBOARD_QWERTY| InputType.TYPE_NUMBER_VARIATION_NORMAL);
        }else if(validation_title.equals("number decimals")){
            userInput.setRawInputType(Configuration.KEYBOARD_QWERTY| InputType.TYPE_NUMBER_VARIATION_NORMAL| InputType.TYPE_NUMBER_FLAG_DECIMAL);
            userInput2.setRawInputType(Configuration.KEYBOARD_QWERTY| InputType.TYPE_NUMBER_VARIATION_NORMAL| InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }else if(validation_title.equals("email")){
            userInput.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            userInput2.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }else if(validation_title.equals("4 digit(year)")){
            userInput.setRawInputType(Configuration.KEYBOARD_QWERTY| InputType.TYPE_NUMBER_VARIATION_NORMAL);
            userInput2.setRawInputType(Configuration.KEYBOARD_QWERTY| InputType.TYPE_NUMBER_VARIATION_NORMAL);
        }

        // Fills in the stored value. Multiplefield splits on "@@", so "Ana@@Silva" fills both
        // boxes and "Ana" fills only the first. Predicted values are "id|text", and only the part
        // after the pipe is shown.
        Ad_attr text_attr=parent_activity.getfield(fieldname);
        if(text_attr!=null) {
            if(type.equals("Multiplefield")){
                String[] arr = text_attr.getValue().split("@@");
                if(arr.length>1){
                    userInput.setText(arr[0]);
                    userInput2.setText(arr[1]);
                }else if(arr.length==1){
                    userInput.setText(arr[0]);
                }
            }else if(type.equals("Predicted")){
                String s=text_attr.getValue();
                String[] arr = Util.splitByPipe(s);
                if(arr.length>=2){
                    userInput.setText(arr[1]);
                }
            }else{
                userInput.setText(text_attr.getValue());
            }
        }
        // Runs after the keyboard settings, so for PasswordField the masked text type replaces
        // whatever the validation branch set on the first box.
        if(type.equals("PasswordField")){
            userInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        // Cancel closes the dialog without touching the stored value or the row.
        alertDialogBuilder
                .setCancelable(true)
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        })
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // The saved value starts as the first box's text. For "name" or
                                // Multiplefield, "@@" and the second box are appended, so "Ana"
                                // and "Silva" become "Ana@@Silva".
                                String value_to_save="";
                                boolean error_validation_name=false;
                                String s1=userInput.getText().toString();
                                value_to_save=value_to_save+s1;

                                if(fieldname.equals("name") || type.equals("Multiplefield")){
                                    String s2=userInput2.getText().toString();
                                    value_to_save=value_to_save + "@@" + s2;
                                }
                                if(error_validation_name){
                                    Util.showInfoDialog(validation_error, parent_activity);
                                }else if(type.equals("Multiplefield") && (s1.matches(validation_regex) && userInput2.getText().toString().matches(validation_regex) || validation_regex.equals(""))){
                                    parent_activity.setTextField(fieldname, value_to_save);
                                    showFeedback(rowView, value_to_save, parent_activity);
                                }else if(type.equals("Predicted")){
                                    // free text typed for a predicted field is stored with id 0
                                    String selected_friendly = s1;
                                    String selected = "0|" + selected_friendly;
                                    parent_activity.setComboField(fieldname, ""+selected, selected_friendly);
                                    showFeedback(rowView, selected_friendly, parent_activity);
                                }else if (value_to_save.matches(validation_regex) || validation_regex.equals("")) {
                                    // A YTVideo value logs an analytics event before it is saved.
                                    if(type.equals("YTVideo")){
                                        UtilIntercom.logGenericEvent("Youtube video added");
                                    }
                                    parent_activity.setTextField(fieldname, value_to_save);
                                    showFeedback(rowView, userInput.getText().toString(), parent_activity);
                                }else {
                                    pt.taltero.lib.util.Log.i("combo show info");
                                    Util.showInfoDialog(validation_error, parent_activity);
                                }

                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Shows two number pickers, years 0–35 and months 0–11, and saves the age as one total count
     * of months.
     */
    private void showAgePickerDialog(final PaaActivity parent_activity, final View rowView) {
        LayoutInflater li = LayoutInflater.from(parent_activity);
        View promptsView = li.inflate(R.layout.dialog_age_picker, null);

        final NumberPicker yp=(NumberPicker) promptsView.findViewById(R.id.yearPicker);
        yp.setMaxValue(35);
        yp.setMinValue(0);
        yp.setFocusable(true);
        yp.setFocusableInTouchMode(true);
        final NumberPicker mp=(NumberPicker) promptsView.findViewById(R.id.monthPicker);
        mp.setMaxValue(11);
        mp.setMinValue(0);
        mp.setFocusable(true);
        mp.setFocusableInTouchMode(true);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(parent_activity);
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setTitle(label);
        Ad_attr text_attr = parent_activity.getfield(fieldname);
        // Splits the stored total into the pickers. For example, 27 gives 27 / 12 = 2 years and 27
        // % 12 = 3 months. A value that cannot be parsed leaves both pickers at 0.
        if (text_attr != null) {
            // stored value is the total age in months
            int months=0;
            int years=0;
            try {
                months = Integer.parseInt(text_attr.getValue());
            }catch (NumberFormatException e){
                // keep 0 for unparsable values
            }
            int rest = months % 12;
            years = months / 12;
            mp.setValue(rest);
            yp.setValue(years);

        }
        alertDialogBuilder.setCancelable(true)
                .setNegativeButton(parent_activity.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .setPositiveButton(parent_activity.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                String value_to_save="";
                                // Saves years * 12 + months, so 2 years and 3 months is stored as
                                // "27".
                                value_to_save=value_to_save + ""+(yp.getValue()*12+mp.getValue());
                                parent_activity.setTextField(fieldname, value_to_save);
                                showFeedback(rowView, value_to_save, parent_activity);
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Expects exactly 14 ";"-separated "key:value" items. Any other count gives an empty string.
     * An item that does not split into exactly two parts on ":" adds nothing. Non-empty values are
     * joined with ", ", so items with values A and B give "A, B".
     */
    private String getProgenyFriendlyVals(String vals) {
        ArrayList<String> values = new ArrayList<>();
        String[] items = vals.split(";");
        if (items.length == 14) {
            for (String s : items) {
                String[] val = s.split(":");
                if (val.length == 2) {
                    values.add(val[1]);
                } else {
                    values.add("");
                }
            }
        }
        boolean is_first = true;
        String ret = "";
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

    /**
     * Renders a stored value into the row's feedback text. A null or empty value just shows the
     * required marker. Otherwise the text is formatted by type, the check icon is shown and the
     * marker background is cleared.
     */
    private void showFeedback(View rowView,String val,Activity parent){
        if(val==null || "".equals(val)){
            isRequiredView(rowView);
        }else {
            if(type.equals("Textfield") || type.equals("Textarea") || type.equals("Date") || type.equals("JQPhotos")) {
                TextView text_check = (TextView) rowView.findViewById(R.id.feedback_text);
                // Values longer than 17 characters are cut to their first 15 plus "...". For
                // example, a 20-character value shows as 15 characters followed by "...".
                String aux=val.length()>17?val.substring(0,15)+"...":val;
                text_check.setText(aux);
                text_check.setVisibility(View.VISIBLE);
            }else if(type.equals("Progeny")) {
                TextView text_check = (TextView) rowView.findViewById(R.id.feedback_text);
                // Only a raw progeny string starting with "sire1:" is parsed; anything else is
                // shown as given. If parsing yields nothing, the method returns before the icon or
                // the marker is touched.
                if (val.startsWith("sire1:")) {
                    val = getProgenyFriendlyVals(val);
                }
                if (val.equals("")) {
                    return;
                }
                String aux=val.length()>17?val.substring(0,15)+"...":val;
                text_check.setText(aux);
                text_check.setVisibility(View.VISIBLE);
            }else if(type.equals("ComboBox") || type.equals("ComboTable") || type.equals("ComboTableOther") || type.equals("Predicted")) {
                TextView text_check = (TextView) rowView.findViewById(R.id.feedback_text);
                text_check.setText(val);
                text_check.setVisibility(View.VISIBLE);
            }else if(type.equals("CheckboxField")) {
                TextView text_check = (TextView) rowView.findViewById(R.id.feedback_text);
                // Shows the number of selected entries, for example "3" followed by the selected
                // string. An empty list brings back the required marker and returns without
                // showing the icon.
                int size=Util.stringToArray(val).size();
                if(size==0){
                    isRequiredView(rowView);
                    return;
                }
                val=size+" "+parent.getString(R.string.selected);
                text_check.setText(val);
                text_check.setVisibility(View.VISIBLE);
            }else if(type.equals("Age")){
                // Formats a count of months using the singular and plural resource strings. For
                // example, 27 gives "2 years and 3 months", 12 gives "1 year", and 0 or an
                // unparsable value gives "0 months".
                int age=0;
                try {
                    age = Integer.parseInt(val);
                }catch (NumberFormatException e){
                    // keep 0 for unparsable values
                }
                int months = age%12;
                int years=age/12;
                TextView text_check = (TextView) rowView.findViewById(R.id.feedback_text);
                String feedback="";
                if(years!=0) {
                    if(years==1)
                        feedback += years + " " + parent.getString(R.string.yyear);
                    else
                        feedback += years + " " + parent.getString(R.string.yyears);
                }
                if(years!=0 && months!=0)
                    feedback += " "+parent.getString(R.string.and)+" ";
                if(months!=0)
                    if(months==1)
                        feedback += months + " " + parent.getString(R.string.mmonth);
                    else
                        feedback += months + " " + parent.getString(R.string.months);
                else
                if(years==0&&months==0)
                    feedback += "0 "+parent.getString(R.string.months);
                text_check.setText(feedback);
                text_check.setVisibility(View.VISIBLE);
            }else{
                // Joined two-part values are shown with a space in place of "@@", so "Ana@@Silva"
                // becomes "Ana Silva" before the length cut.
                if(fieldname.equals("name") || type.equals("Multiplefield")){
                    val=val.replace("@@"," ");
                }
                TextView text_check = (TextView) rowView.findViewById(R.id.feedback_text);
                String aux=val.length()>17?val.substring(0,15)+"...":val;
                text_check.setText(aux);
                text_check.setVisibility(View.VISIBLE);
            }
            // Reached by every non-empty branch that did not return early. The check icon is shown
            // and the required background is cleared.
            ImageView text_img = (ImageView) rowView.findViewById(R.id.feedback_img);
            text_img.setVisibility(View.VISIBLE);
            LinearLayout l = (LinearLayout) rowView.findViewById(R.id.required);
            l.setBackgroundResource(R.color.transparent);
        }
    }

}
