package com.valrelor.beat.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Layout parameter shortcuts for views built in code.
 */
public final class LayoutHelper {

    private LayoutHelper() {
    }

    /** LinearLayout params: each side wraps its content when asked, else matches the parent. */
    public static LinearLayout.LayoutParams createLinear(boolean wrapWidth, boolean wrapHeight, float weight) {
        return new LinearLayout.LayoutParams(
                wrapWidth ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,
                wrapHeight ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,
                weight);
    }

    /** FrameLayout params wrapping the content on both sides, placed by gravity. */
    public static FrameLayout.LayoutParams createFrameWrap(int gravity) {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
    }

    /** Measured width of a view, as its last measure pass left it. */
    public static int getFrameWidth(View view) {
        return view.getMeasuredWidth();
    }

    /** Measured height of a view, as its last measure pass left it. */
    public static int getFrameHeight(View view) {
        return view.getMeasuredHeight();
    }
}
