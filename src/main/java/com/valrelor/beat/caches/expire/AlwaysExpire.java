/*
 * Expire policy that reports every check as expired, shared through one lazily created instance
 * behind a synchronized getter.
 */
package com.valrelor.beat.caches.expire;

public final class AlwaysExpire implements Expire {
    private static AlwaysExpire instance;
    public static synchronized AlwaysExpire get() {
        if (instance == null) {
            instance = new AlwaysExpire();
        }
        return instance;
    }

    private AlwaysExpire() {}

    @Override
    public final boolean isExpire() {
        return true;
    }
}
