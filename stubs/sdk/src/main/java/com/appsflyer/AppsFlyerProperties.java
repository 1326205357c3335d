// Stand-in for the missing internals of the copied AppsFlyer SDK (com.appsflyer): the SDK's settings, kept in
// memory and saved as JSON to the "appsflyer-data" preferences (read back by AppsFlyerLib).
package com.appsflyer;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerProperties {
    private static final AppsFlyerProperties instance = new AppsFlyerProperties();

    public final Map<String, String> properties = new HashMap<String, String>();
    public String referrer;
    public boolean isLaunchCalled;

    public static AppsFlyerProperties getInstance() {
        return instance;
    }

    public void set(String key, String value) {
        synchronized (properties) {
            properties.put(key, value);
        }
    }

    public String getString(String key) {
        synchronized (properties) {
            return properties.get(key);
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : Boolean.valueOf(value);
    }

    /** The install referrer: the one received in this process, else the saved one. */
    public String getReferrer(Context context) {
        if (referrer != null) return referrer;
        String saved = getString("AF_REFERRER");
        if (saved != null) return saved;
        return context == null ? null : context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).getString("referrer", null);
    }

    public void saveProperties(Context context) {
        String json;
        synchronized (properties) {
            json = new JSONObject(properties).toString();
        }
        context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).edit().putString("savedPropertoes", json).apply();
    }
}
