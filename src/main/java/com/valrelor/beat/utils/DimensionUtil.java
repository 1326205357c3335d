package com.valrelor.beat.utils;

import android.view.View;

/**
 * dp to pixel conversion.
 */
public final class DimensionUtil {
    /** dp to pixels for the view's display, rounded. */
    public static int px(View view, int dp) {
        return (int) (dp * view.getResources().getDisplayMetrics().density + 0.5f);
    }
}
