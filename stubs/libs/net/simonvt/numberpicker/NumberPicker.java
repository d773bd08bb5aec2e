// Stand-in for a library that no registry serves; see the class comment and README.md.
package net.simonvt.numberpicker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the android-numberpicker library, which no registry serves as a jar: the
 * platform's NumberPicker with the unit text and the listener type the app calls.
 */
public class NumberPicker extends android.widget.NumberPicker {

	public interface OnValueChangeListener {
		void onValueChange(NumberPicker picker, int oldVal, int newVal);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A null listener is wrapped here and throws on the first value change in this stub, unlike
	 * the library, where null removes the listener.
	 */
	public void setOnValueChangedListener(final OnValueChangeListener listener) {
		super.setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
				listener.onValueChange(NumberPicker.this, oldVal, newVal);
			}
		});
	}

	/** Shows endStr after each value, as in "7h". */
	public void setEndStr(final String endStr) {
		setFormatter(new Formatter() {
			@Override
			public String format(int value) {
				return value + endStr;
			}
		});
	}
}
