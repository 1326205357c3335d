package com.valrelor.beat.utils;

/**
 * Implemented by values that expose their own key of type T.
 */
public interface CollectionUtil$Keyable<T> {
    public T getKey();
}
