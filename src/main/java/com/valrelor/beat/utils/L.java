package com.valrelor.beat.utils;

import android.util.Log;

import com.valrelor.beat.BeatApp;

/**
 * Short debug log: r for a headline (request, event), b for its body lines. Dev builds only.
 */
public final class L {
    private static final String TAG = "beat";

    public static void r(Object message) {
        if (BeatApp.isDevBuild()) Log.i(TAG, String.valueOf(message));
    }

    public static void b(Object message) {
        if (BeatApp.isDevBuild()) Log.d(TAG, "  " + String.valueOf(message));
    }
}
