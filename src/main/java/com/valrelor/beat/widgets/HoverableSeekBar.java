/*
 * Extends SeekBar with constructors that read the hsb_hoverThumb attribute and the thumb offset
 * without keeping either, plus two overrides that only delegate to SeekBar.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.valrelor.beat.R;

public class HoverableSeekBar extends SeekBar {
    public HoverableSeekBar(Context context) {
        // Both shorter constructors chain to the three-argument one with default style 0, so
        // attribute reading happens in one place.
        this(context, null, 0);
    }

    public HoverableSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HoverableSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final Theme theme = context.getTheme();
        final TypedArray attributes = theme.obtainStyledAttributes(attrs, R.styleable.HoverableSeekBar, 0, 0);

        // The read values are not used
        attributes.getDrawable(R.styleable.HoverableSeekBar_hsb_hoverThumb);
        getThumbOffset();

        // The TypedArray must be recycled once read, because obtained arrays are pooled for reuse.
        attributes.recycle();
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
    }
}
