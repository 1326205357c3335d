/*
 * Shows an age field as a text view that opens a scrolling age list when tapped, then displays the
 * picked age in a highlight colour. One InputAgeListDialog is built in init and reused for every
 * tap. Each tap installs a fresh callback on it and shows it, and once an age has been set it also
 * scrolls the list so that age sits near the middle. A pick runs setAge first and then any
 * listener given through setExternalOnClickListener.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.utils.ScreenUtil;

public class InputAgeButton extends TextView {
    private String ageUnit;
    private InputAgeListDialog inputAgeListDialog;
    private InputAgeListDialog.OnAgeItemClickListener onAgeItemClickListener;
    /**
     * Set true by setAge; while it is false, opening the dialog leaves the list at its default
     * scroll.
     */
    public boolean isAgeIn = false;
    /**
     * Holds -1 until setAge runs, and is only read while isAgeIn is true.
     */
    private int age = -1;

    private int inputColor;

    public InputAgeButton(Context context) {
        super(context);
        init(context, null);
    }

    public InputAgeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public InputAgeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setText(context.getString(R.string.age));
        setTextColor(context.getResources().getColor(R.color.beat_gray_fourth));
        ageUnit = context.getString(R.string.age_unit);
        inputAgeListDialog = new InputAgeListDialog(context);
        inputColor = context.getResources().getColor(R.color.beat_selected_text);

        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.InputAgeButton);
            // Without attrs, inputColor keeps the beat_selected_text default.
            inputColor = ta.getColor(R.styleable.InputAgeButton_iab_inputColor,
                    context.getResources().getColor(R.color.beat_selected_text));
            ta.recycle();
        }

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                final InputAgeListDialog dialog = inputAgeListDialog;
                dialog.onAgeItemClickListener = new InputAgeListDialog.OnAgeItemClickListener() {
                    @Override
                    public void onClick(int age) {
                        // setAge runs before the outside listener, so the button already shows the
                        // new text when that listener is called.
                        setAge(age);
                        if (onAgeItemClickListener != null) {
                            onAgeItemClickListener.onClick(age);
                        }
                    }
                };
                dialog.show();
                // Example: age 25 gives position 15, and with a viewHeight of 1344 the row is
                // placed 672 minus ScreenUtil.toPx(55.0F) pixels from the top. Ages picked in the
                // dialog run from 10 to 90, which gives positions 0 to 80.
                if (isAgeIn) {
                    // list positions start at age 10; center the selected age in the dialog
                    dialog.layoutManager.scrollToPositionWithOffset(age - 10,
                            dialog.viewHeight / 2 - ScreenUtil.toPx(55.0F));
                }
            }
        });
    }

    public void setAge(int age) {
        // ageUnit is a format string read from resources and must accept one integer argument.
        setText(String.format(ageUnit, age));
        setTextColor(inputColor);
        isAgeIn = true;
        this.age = age;
    }

    public void setExternalOnClickListener(InputAgeListDialog.OnAgeItemClickListener l) {
        onAgeItemClickListener = l;
    }
}
