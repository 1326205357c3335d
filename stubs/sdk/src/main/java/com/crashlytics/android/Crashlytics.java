// Stand-in for the Crashlytics crash reporter (Fabric SDK, not on Maven Central): reports go to the log only.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }

    public static void setUserName(String name) {
        Log.d(TAG, "user: " + name);
    }

    public static void setString(String key, String value) {
        Log.d(TAG, key + "=" + value);
    }
}
