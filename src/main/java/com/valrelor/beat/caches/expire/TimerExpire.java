/*
 * Expire policy that fixes an absolute deadline in epoch milliseconds at construction and reports
 * expiry once the clock passes it.
 */
package com.valrelor.beat.caches.expire;

public class TimerExpire implements Expire{
    private long expireAt = -1;

    public static synchronized TimerExpire get(int expireAfterSeconds) {
        return new TimerExpire(expireAfterSeconds);
    }

    protected TimerExpire(int expireAfterSeconds) {
        // For example, 60 seconds gives now + 60000 ms.
        expireAt = System.currentTimeMillis() + expireAfterSeconds * 1000;
    }

    @Override
    public boolean isExpire() {
        return expireAt < 0 || expireAt < System.currentTimeMillis();
    }

}
