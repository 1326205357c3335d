package com.valrelor.beat.utils;

/**
 * Null-safe object helpers.
 */
public final class ObjectUtil {
    /** True when both are null or a.equals(b). */
    public static boolean areEqual(Object a, Object b) {
        return (a == null) ? b == null : a.equals(b);
    }
}
