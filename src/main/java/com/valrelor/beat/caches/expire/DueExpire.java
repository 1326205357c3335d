/*
 * Timer-based expiry whose hourly factory sets the deadline at the next top of the hour, so cached
 * data lapses on hour boundaries.
 */
package com.valrelor.beat.caches.expire;

import com.valrelor.beat.utils.TimeUtil;

import java.util.Calendar;

public final class DueExpire extends TimerExpire {
    public static DueExpire getHourlyDueExpire() {
        Calendar rightNow = Calendar.getInstance();
        // seconds left until the top of the next hour
        long expireAfter = TimeUtil.minutesToSeconds(60) - (TimeUtil.minutesToSeconds(rightNow.get(Calendar.MINUTE)) + rightNow.get(Calendar.SECOND));
        return new DueExpire((int) expireAfter);
    }

    public DueExpire(int expireAfterSeconds) {
        super(expireAfterSeconds);
    }

    @Override
    public final boolean isExpire() {
        return super.isExpire();
    }
}
