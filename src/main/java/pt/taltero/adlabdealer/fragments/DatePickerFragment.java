package pt.taltero.adlabdealer.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

import pt.taltero.adlabdealer.activities.PaaActivity;
import pt.taltero.adlabdealer.models.Ad_attr;
import pt.taltero.adlabdealer.utils.Util;

/**
 * Date picker of the PAA "Date" fields ("yyyy-MM-dd") and "YearMonth_CC" fields ("yyyy-MM", the
 * day is ignored). The picked date is saved on the field through PaaActivity.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	public static DatePickerFragment newInstance(String fieldname, boolean fullDate) {
		DatePickerFragment f = new DatePickerFragment();
		Bundle args = new Bundle();
		args.putString("fieldname", fieldname);
		args.putBoolean("full_date", fullDate);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// starts on the stored value, or today when there is none
		Calendar c = Calendar.getInstance();
		Ad_attr attr = ((PaaActivity) getActivity()).getfield(getArguments().getString("fieldname"));
		if (attr != null)
			c.setTime(Util.stringToDateNoHour(getArguments().getBoolean("full_date") ? attr.getValue() : attr.getValue() + "-01"));
		return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		c.set(year, month, day);
		String value = getArguments().getBoolean("full_date") ? Util.dateToStringNoHour(c.getTime()) : Util.dateToStringNoHourNoDay(c.getTime());
		PaaActivity parent_activity = (PaaActivity) getActivity();
		parent_activity.setTextField(getArguments().getString("fieldname"), value);
		// redraws the field list so the row shows the new value
		parent_activity.notify_change();
	}
}
