/*
 * A TextView tab that switches between two text appearances taken from its styled attributes and,
 * while selected, draws a solid underline along its bottom edge. setSelected and setUnselected set
 * the flag and the appearance, then request a redraw. onDraw reads the flag to decide whether to
 * paint the bar.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valrelor.beat.R;

public class TextTab extends TextView {
    private int selectedTextStyle;
    private int unselectedTextStyle;
    private int underlineColor;
    private int underlineHeight;
    private boolean selected;

    public TextTab(Context context) {
        this(context, null);
    }

    public TextTab(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextTab(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Unset attributes read as 0: no style resource, a transparent underline color and zero
        // underline height.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextTab, defStyle, 0);
        selectedTextStyle = a.getResourceId(R.styleable.TextTab_tt_selectedTextStyle, 0);
        unselectedTextStyle = a.getResourceId(R.styleable.TextTab_tt_unselectedTextStyle, 0);
        underlineColor = a.getColor(R.styleable.TextTab_tt_underlineColor, 0);
        underlineHeight = a.getDimensionPixelSize(R.styleable.TextTab_tt_underlineHeight, 0);
        a.recycle();

        selected = false;
    }

    public void setSelected() {
        selected = true;
        setTextAppearance(getContext(), selectedTextStyle);
        // postInvalidate schedules onDraw even when called off the UI thread.
        postInvalidate();
    }

    public void setUnselected() {
        selected = false;
        setTextAppearance(getContext(), unselectedTextStyle);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (selected) {
            int w = getWidth();
            int h = getHeight();
            int lineW = 0;
            int lineH = underlineHeight;
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            // Stroking with width lineH widens the filled band by lineH / 2 on each side. For a
            // height of 48 and a lineH of 4, the band spans y 42 to 50, and the part below 48 lies
            // outside the view.
            paint.setStrokeWidth(lineH);
            paint.setColor(underlineColor);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            Path trianglePath = new Path();
            trianglePath.reset();
            // The path is a rectangle between the horizontal paddings, from lineH above the bottom
            // down to the bottom edge.
            trianglePath.moveTo(getPaddingLeft() + lineW, h - lineH);
            trianglePath.lineTo(w - getPaddingRight() - lineW, h - lineH);
            trianglePath.lineTo(w - getPaddingRight() - lineW, h);
            trianglePath.lineTo(getPaddingLeft() + lineW, h);
            trianglePath.close();
            canvas.drawPath(trianglePath, paint);
        }
    }
}
