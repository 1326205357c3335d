/*
 * String-keyed map of response metadata whose typed getters accept either the boxed value or its
 * string form.
 */
package com.valrelor.beat.api.responses;

import java.util.HashMap;

@SuppressWarnings("serial")
public class BeatResponseMeta extends HashMap<String, Object> {
    public int getInt(String key) {
        Object value = this.get(key);
        // The key must be present, because a null value reaches toString; a string such as "12"
        // parses to 12.
        return (value instanceof Integer) ? ((Integer) value).intValue() : Integer.parseInt(value.toString());
    }

    public String getString(String key) {
        Object value = this.get(key);
        return (value == null) ? null : value.toString();
    }

    public boolean getBoolean(String key) {
        Object value = this.get(key);
        // Any string other than "true" (ignoring case) reads as false.
        return (value instanceof Boolean) ? ((Boolean) value).booleanValue() : Boolean.parseBoolean(value.toString());
    }
}
