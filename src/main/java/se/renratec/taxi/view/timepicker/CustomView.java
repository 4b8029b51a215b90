/*
 * Abstract strategy for configuring a TimePicker and converting between the picker's minute value
 * and real minutes.
 */
package se.renratec.taxi.view.timepicker;

import android.widget.TimePicker;

public abstract class CustomView {
    public abstract void setupTimePicker(TimePicker view);
    public abstract Integer getCurrentMinute(Integer minute);
    public abstract Integer getCurrentMinuteIndex(Integer minute);
}
