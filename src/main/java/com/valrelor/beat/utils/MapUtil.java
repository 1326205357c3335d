package com.valrelor.beat.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Map helpers for request bodies.
 */
public final class MapUtil {
    /** A mutable one-entry map (request bodies get more keys added before sending). */
    public static Map<String, Object> createMap(String key, Object value) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(key, value);
        return map;
    }
}
