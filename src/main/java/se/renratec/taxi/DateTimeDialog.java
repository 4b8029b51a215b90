/*
 * Shows a date picker and a 24-hour time picker whose minute wheel is set up by CustomView, so the
 * picker's minute value is a slot index and not a minute. onCreateDialog creates the pickers and
 * seeds them from the "datetime" argument. The host activity becomes the listener in onAttach and
 * is told of OK or Cancel. It then reads the choice back through getDateTime, which works only
 * after onCreateDialog has created the pickers.
 */
package se.renratec.taxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import se.renratec.taxi.dintaxi.R;
import se.renratec.taxi.view.timepicker.CustomView;
import se.renratec.taxi.view.timepicker.ViewFactory;

/**
 * Picks a date and a time, starting from the "datetime" argument when it parses, else from now.
 */
public class DateTimeDialog extends DialogFragment {

	/**
	 * Pattern of the "datetime" argument: a four-digit year, then month and day, a space and a
	 * 24-hour hour and minute.
	 */
	public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm";

	public interface DateTimePickerDialogListener {
		public void onDateTimeDialogPositiveClick(DialogFragment dialog);
		public void onDateTimeDialogNegativeClick(DialogFragment dialog);
	}

	private DateTimePickerDialogListener mListener;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private CustomView customView = ViewFactory.getCustomView();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException when the host activity does not implement
		// DateTimePickerDialogListener.
		mListener = (DateTimePickerDialogListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.datetime_dialog, null);
		datePicker = (DatePicker) view.findViewById(R.id.datePicker);
		timePicker = (TimePicker) view.findViewById(R.id.timePicker);
		timePicker.setIs24HourView(true);
		// From here on, the picker's minute is an index into CustomView's slots, which is why both
		// seeding and getDateTime convert through customView.
		customView.setupTimePicker(timePicker);

		Calendar start = Calendar.getInstance();
		try {
			// Any text that does not match DATETIME_FORMAT leaves start at the current time.
			start.setTime(new SimpleDateFormat(DATETIME_FORMAT).parse(getArguments().getString("datetime")));
		} catch (ParseException e) {
			// Not a time yet, such as the default label: start from now.
		}
		// A minute past the last slot wraps to slot 0, which then belongs to the next hour.
		int minuteIndex = customView.getCurrentMinuteIndex(start.get(Calendar.MINUTE));
		// Calendar.add rolls the date as well, so a start just before midnight whose minute wraps
		// to slot 0 moves the date picker to the next day; this is why the hour is added before
		// the date is set.
		if (minuteIndex == 0 && start.get(Calendar.MINUTE) > 0) start.add(Calendar.HOUR_OF_DAY, 1);
		// Calendar.MONTH is zero-based, which is what DatePicker.updateDate expects, so no
		// adjustment is needed.
		datePicker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
		timePicker.setCurrentHour(start.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(minuteIndex);

		return new AlertDialog.Builder(getActivity()).setView(view)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mListener.onDateTimeDialogPositiveClick(DateTimeDialog.this);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mListener.onDateTimeDialogNegativeClick(DateTimeDialog.this);
					}
				}).create();
	}

	/**
	 * Combines the date picker with the hour and with the slot's minute mapped back through
	 * customView.
	 */
	public Date getDateTime() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getCurrentHour(), customView.getCurrentMinute(timePicker.getCurrentMinute()), 0);
		// Calendar.set with six fields keeps the milliseconds of "now", so they are zeroed here;
		// two picks of the same minute then give equal Dates.
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
}
