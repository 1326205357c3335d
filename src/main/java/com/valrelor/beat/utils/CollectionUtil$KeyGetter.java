package com.valrelor.beat.utils;

/**
 * Pulls a key of type K out of a value that does not carry its own key.
 */
public interface CollectionUtil$KeyGetter<K, V> {
    public K getKey(V value);
}
