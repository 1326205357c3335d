// Stand-in for the missing internals of the copied AppsFlyer SDK (com.appsflyer): the SDK's logger. Writes to the
// Android log under the SDK's tag; the dev key, once set, is masked in the messages that carry request data.
package com.appsflyer;

import android.util.Log;

public class AFLog {
    private static final String TAG = "AppsFlyer_3.2";
    private static String devKey;

    public static void setDevKey(String key) {
        devKey = key;
    }

    public static void afLog(String message) {
        Log.i(TAG, message);
    }

    public static void afDebugLog(String message) {
        Log.d(TAG, message);
    }

    public static void afWarnLog(String message) {
        Log.w(TAG, message);
    }

    public static void afLogE(String message, Throwable t) {
        Log.e(TAG, message, t);
    }

    /** Logs the message with all but the last four characters of the dev key hidden. */
    public static void logMessageMaskKey(String message) {
        String key = devKey;
        if (key != null && key.length() > 4 && message != null) {
            StringBuilder mask = new StringBuilder();
            for (int i = 0; i < key.length() - 4; i++) mask.append('*');
            message = message.replace(key, mask + key.substring(key.length() - 4));
        }
        afLog(message);
    }
}
