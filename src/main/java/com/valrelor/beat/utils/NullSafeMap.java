/*
 * Wraps a map and parses each value's toString() as int, String or boolean; a missing or null
 * value gives 0, null or false, while a non-numeric value still makes getAsInt throw
 * NumberFormatException.
 */
package com.valrelor.beat.utils;

import java.util.Map;

public final class NullSafeMap<K, V> {

    private final Map<K, V> map;

    public NullSafeMap(Map<K, V> map) {
        this.map = map;
    }

    public final int getAsInt(K key) {
        V value = map.get(key);
        return (value == null) ? 0 : Integer.parseInt(value.toString());
    }

    public final String getAsString(K key) {
        V value = map.get(key);
        return (value == null) ? null : value.toString();
    }

    public final boolean getAsBoolean(K key) {
        V value = map.get(key);
        return (value == null) ? Boolean.FALSE : Boolean.parseBoolean(value.toString());
    }
}
