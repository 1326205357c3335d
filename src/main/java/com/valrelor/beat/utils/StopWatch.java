/*
 * Keeps a lazily created, synchronized registry of stopwatches keyed by name, where the same key
 * always returns the same instance; reset stamps startTime with the current millisecond clock and
 * clears elapsedTime.
 */
package com.valrelor.beat.utils;

import java.util.HashMap;

public final class StopWatch {
    private static HashMap<String, StopWatch> stopWatches;
    public static synchronized StopWatch get(String key) {
        if (stopWatches == null) {
            stopWatches = new HashMap<String, StopWatch>();
        }
        if (!stopWatches.containsKey(key)) {
            stopWatches.put(key, new StopWatch());
        }
        return stopWatches.get(key);
    }

    public long startTime = 0;
    public long elapsedTime = 0;

    public final void reset() {
        this.startTime = System.currentTimeMillis();
        this.elapsedTime = 0;
    }
}
