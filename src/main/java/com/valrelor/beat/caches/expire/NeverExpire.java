/*
 * Expire policy that never reports expiry, shared through one lazily created instance behind a
 * synchronized getter.
 */
package com.valrelor.beat.caches.expire;

public final class NeverExpire implements Expire {
    private static NeverExpire instance;
    public static synchronized NeverExpire get() {
        if (instance == null) {
            instance = new NeverExpire();
        }
        return instance;
    }

    private NeverExpire() {}

    @Override
    public final boolean isExpire() {
        return false;
    }
}
