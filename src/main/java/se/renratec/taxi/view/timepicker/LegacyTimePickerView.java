/*
 * No-op variant: it leaves the picker untouched, and both conversions return their input, so
 * picker value and minute are the same number.
 */
package se.renratec.taxi.view.timepicker;

import android.widget.TimePicker;

public class LegacyTimePickerView extends CustomView {

    public LegacyTimePickerView() {
    }

    @Override
    public void setupTimePicker(TimePicker t) {

    }

    @Override
    public Integer getCurrentMinute(Integer minute) {
        return minute;
    }

    @Override
    public Integer getCurrentMinuteIndex(Integer minute) {
        return minute;
    }

}
