/*
 * Limits a TimePicker's minute column to 5-minute steps by reaching its internal NumberPicker
 * through reflection and showing twelve labels. The picker value then becomes an index from 0 to
 * 11. getCurrentMinute maps an index back to minutes, and getCurrentMinuteIndex rounds a minute up
 * to its index.
 */
package se.renratec.taxi.view.timepicker;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.lang.reflect.Field;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TimePickerView extends CustomView {

    public static final int INTERVAL = 5;
    public static final String[] DISPLAYED_MINS = new String[]{
            "00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"
    };

    public TimePickerView() {}

    @Override
    public void setupTimePicker(TimePicker t) {
        NumberPicker minuteSpinner = this.getMinuteSpinner(t);
        if (minuteSpinner != null) {
            minuteSpinner.setMinValue(0);
            minuteSpinner.setMaxValue(DISPLAYED_MINS.length - 1); //  array starts at 0
            // The label array must hold exactly max minus min plus one entries, which is twelve
            // here.
            minuteSpinner.setDisplayedValues(DISPLAYED_MINS);
        }
    }

    private NumberPicker getMinuteSpinner(TimePicker  t) {
        // android.widget.TimePicker  implementation

        NumberPicker minuteSpinner = null;
        try {
            // Reads the private field by name. If the TimePicker class has no such field, the
            // error is logged, null is returned and setupTimePicker leaves the picker unchanged.
            Field f = t.getClass().getDeclaredField("mMinuteSpinner");
            f.setAccessible(true);
            minuteSpinner = (NumberPicker) f.get(t);

        } catch (Exception e) {
            Log.e("timepicker", "field name has been changed, check grepcode");
        }

        return minuteSpinner;
    }

    @Override
    public Integer getCurrentMinute(Integer minute) {
        // The argument is an index, not a minute: 3 gives "15", so 15 is returned. Values outside
        // 0 to 11 throw ArrayIndexOutOfBoundsException.
        return Integer.parseInt(DISPLAYED_MINS[minute]);
    }

    @Override
    public Integer getCurrentMinuteIndex(Integer minute) {
        // Rounds up to the next slot. For example, 12 gives ceil(2.4), which is 3 ("15"). Minutes
        // 56 to 59 give 12, which wraps to 0 ("00"); the caller moves the hour on.
        int res = (int) Math.ceil(minute / (double) INTERVAL);
        if (res >= DISPLAYED_MINS.length) {
            res = 0;
        }
        return res;
    }

}
