package com.valrelor.beat.utils;

import java.util.ArrayList;
import java.util.Arrays;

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
}
