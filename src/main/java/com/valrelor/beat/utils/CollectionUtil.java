package com.valrelor.beat.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Small collection helpers and the key interfaces they work with.
 */
public final class CollectionUtil {
    /**
     * Pulls a key of type K out of a value that does not carry its own key.
     */
    public interface KeyGetter<K, V> {
        public K getKey(V value);
    }

    /**
     * Implemented by values that expose their own key of type T.
     */
    public interface Keyable<T> {
        public T getKey();
    }

    /**
     * Copies the array into a new ArrayList in the same order; a null array gives an empty list.
     */
    public static ArrayList<String> stringArrayToArrayList(String[] array) {
        if (array == null) {
            return new ArrayList<String>();
        }
        return new ArrayList<String>(Arrays.asList(array));
    }

    @SafeVarargs
    public static <T> ArrayList<T> createList(T... items) {
        return new ArrayList<T>(Arrays.asList(items));
    }

    /**
     * The key of each value, in the values' order; null values give an empty list.
     */
    public static <K, V> ArrayList<K> getCollectionFromProperty(Collection<V> values, KeyGetter<K, V> keyGetter) {
        ArrayList<K> keys = new ArrayList<K>();
        if (values != null) {
            for (V value : values) {
                keys.add(keyGetter.getKey(value));
            }
        }
        return keys;
    }

    /**
     * Groups the values by key; each key maps to its values in their order.
     */
    public static <K, V> Map<K, List<V>> groupToMap(Collection<V> values, KeyGetter<K, V> keyGetter) {
        Map<K, List<V>> groups = new HashMap<K, List<V>>();
        if (values != null) {
            for (V value : values) {
                K key = keyGetter.getKey(value);
                List<V> group = groups.get(key);
                if (group == null) {
                    group = new ArrayList<V>();
                    groups.put(key, group);
                }
                group.add(value);
            }
        }
        return groups;
    }

    /**
     * True when both lists hold equal elements in the same order; a null list equals only null.
     */
    public static boolean equals(List<?> a, List<?> b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            Object x = a.get(i);
            Object y = b.get(i);
            if (x == null ? y != null : !x.equals(y)) {
                return false;
            }
        }
        return true;
    }
}
