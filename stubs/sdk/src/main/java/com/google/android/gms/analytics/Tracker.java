// Stand-in for Google Analytics of Play services (the served 8.4.0 AAR names these members differently): holds the fields set on it; sent hits
// are dropped. zzbb is a shrinker-mangled name, declared as called.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> fields = new HashMap<String, String>();

    public void set(String key, String value) {
        fields.put(key, value);
    }

    /** Logs a configuration warning. */
    public void zzbb(String message) {
        Log.w("GAv4", message);
    }

    public void send(Map<String, String> hit) {
    }
}
