// Stand-in for the missing internals of the copied Dawin video ad SDK (com.evtato.dawin): its log helper, writing
// each message to the Android log under one tag at the level the method names.
package com.evtato.dawin.util;

import android.util.Log;

public class BKLog {
    private static final String TAG = "DawinSDK";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
