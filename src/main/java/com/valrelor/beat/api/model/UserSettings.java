package com.valrelor.beat.api.model;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps the server's settings map for typed reads with fallback values.
 */
public final class UserSettings {

    /**
     * user setting map
     * key is defined by @keys/
     */
    private Map<String, Object> settingMap;

    public Context context;
    /** Here is a list of keys that define the settingMap */
    private static final String[] keys = new String[] {
            "current_theme_index",
            "playhead_hide_outside",
            "settings_wifi_only",
            "is_alarm_enabled",
            "alarm_day_of_week",
            "alarm_time_hour",
            "alarm_time_min",
            "notification_on",
            "show_relationship",
    };

    /**
     * user setting constructor
     * @param serverSettings user setting map
     */
    public UserSettings(Map<String, Object> serverSettings, Context context) {
        // The map is wrapped, not copied, so put() writes through to the caller's map.
        this.settingMap =  Collections.synchronizedMap(serverSettings);
        this.context = context;
    }

    /**
     * get value from user setting map
     * @param key setting key of usersetting map
     * @return value of setting key
     */
    private  Object get(String key) {
        return this.settingMap.get(key);
    }

    /**
     * set key/value pair to usersetting map
     * @param key key name to be set
     * @param val key value to be set
     */
    public  void put(String key, Object val) {
        this.settingMap.put(key, val);
    }

    /**
     * get int value from user setting map
     * @param key setting key of usersetting map
     * @param errVal value on returning
     * @return value of specifed setting key, returning errVal if set is not in map
     */
    public  int getIntValue (String key, int errVal) {
        // The value is parsed from its toString(), so 5 and "5" both give 5. A value of 5.0 fails
        // to parse and returns errVal, as does a missing key or a null value.
        int retVal = errVal;
        try {
            retVal = (int) Integer.valueOf(get(key).toString());
        } catch (NumberFormatException e) {
        } catch (NullPointerException e) {
        }
        return retVal;
    }

    /**
     * get boolean value from user setting map
     * @param key setting key of usersetting map
     * @param errVal value on returning
     * @return value of specifed setting key, returning errVal if set is not in map
     */
    public  boolean getBooleanValue (String key, boolean errVal) {
        boolean retVal = errVal;
        try {
            // Only the text "true", in any case, gives true; any other non-null value gives false,
            // and a missing key returns errVal.
            retVal = (boolean) Boolean.valueOf(get(key).toString());
        } catch (NullPointerException e) {
        }
        return retVal;
    }

    /**
     * copy the known setting keys into a new map
     * @return for internal value, map type
     */
    public final Map<String, Object> toMap() {
        // Only the listed keys are copied, and a key absent from the settings is put in with a
        // null value.
        Map<String, Object> outMap = new HashMap<String, Object>();
        for (String key : keys) {
            outMap.put(key, get(key));
        }
        return outMap;
    }
}
