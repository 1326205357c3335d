package com.valrelor.beat.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * View lookup and resource helpers for screens.
 */
public final class ContextHelpers {
    public static View find(Activity activity, int id) {
        return activity.findViewById(id);
    }

    public static String string(Context context, int resId) {
        return context.getString(resId);
    }
}
