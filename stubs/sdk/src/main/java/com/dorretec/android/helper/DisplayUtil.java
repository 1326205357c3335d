// Stand-in for the missing internals of the copied dorretec ad SDK (com.dorretec.android): display size helper.
package com.dorretec.android.helper;

import android.content.Context;

public class DisplayUtil {
    /** A size in dp turned into pixels for the context's display, rounded. */
    public static int DPFromPixel(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
