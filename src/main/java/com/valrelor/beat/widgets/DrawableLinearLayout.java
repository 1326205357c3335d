package com.valrelor.beat.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that lets a listener draw on its canvas under the children.
 */
public class DrawableLinearLayout extends LinearLayout {

    private OnDrawListener onDrawListener;

    public DrawableLinearLayout(Context context) {
        super(context);
    }

    public DrawableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDrawListener(OnDrawListener listener) {
        this.onDrawListener = listener;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (onDrawListener != null) {
            onDrawListener.onDraw(canvas);
        }
        super.dispatchDraw(canvas);
    }

    public interface OnDrawListener {
        void onDraw(Canvas canvas);
    }
}
