/*
 * Returns TimePickerView for API levels Honeycomb through KitKat inclusive and
 * LegacyTimePickerView for every other level.
 */
package se.renratec.taxi.view.timepicker;

import android.os.Build;

public class ViewFactory {
	
	public static CustomView getCustomView() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			return new TimePickerView();
		} else  {
			return new LegacyTimePickerView();
		}
	}
}
