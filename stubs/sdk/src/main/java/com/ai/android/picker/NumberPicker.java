// Stand-in for the number picker of the com.ai.android.picker library (not on Maven Central): a
// vertical wheel with up/down buttons over a value range. Values wrap around at both ends, labels
// may replace the numbers, and each change is reported to the listener (its single-argument
// callback is declared as the app implements it).
package com.ai.android.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NumberPicker extends LinearLayout {
    public interface OnValueChangeListener {
        void onValueChange(int newVal);
    }

    /** The current value; read directly by the app. */
    public int mValue;
    private int minValue;
    private int maxValue;
    private String[] displayedValues;
    private OnValueChangeListener listener;
    private final TextView valueView;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        Button up = new Button(context);
        up.setText("+");
        valueView = new TextView(context);
        valueView.setGravity(Gravity.CENTER);
        Button down = new Button(context);
        down.setText("-");
        addView(up);
        addView(valueView);
        addView(down);
        up.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                step(1);
            }
        });
        down.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                step(-1);
            }
        });
        showValue();
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
        if (maxValue < minValue) maxValue = minValue;
        if (mValue < minValue) mValue = minValue;
        showValue();
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        if (minValue > maxValue) minValue = maxValue;
        if (mValue > maxValue) mValue = maxValue;
        showValue();
    }

    /** Labels shown for the values min..max in order (null shows the numbers). */
    public void setDisplayedValues(String[] displayedValues) {
        this.displayedValues = displayedValues;
        showValue();
    }

    /** Sets the value, kept within the range; the listener is not told. */
    public void setValue(int value) {
        mValue = Math.max(minValue, Math.min(maxValue, value));
        showValue();
    }

    public void setOnValueChangedListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    /** Moves by delta, wrapping past either end, and reports the new value. */
    private void step(int delta) {
        int range = maxValue - minValue + 1;
        int next = minValue + (((mValue - minValue + delta) % range) + range) % range;
        if (next == mValue) return;
        mValue = next;
        showValue();
        if (listener != null) listener.onValueChange(mValue);
    }

    private void showValue() {
        int index = mValue - minValue;
        if (displayedValues != null && index >= 0 && index < displayedValues.length) {
            valueView.setText(displayedValues[index]);
        } else {
            valueView.setText(String.valueOf(mValue));
        }
    }
}
