package com.valrelor.beat.caches;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valrelor.beat.caches.expire.TimerExpire;

import org.junit.Test;

public class ExpireTest {

    @Test
    public void timerExpiresOnlyAfterItsDeadline() {
        assertFalse(TimerExpire.get(30).isExpire());
        assertTrue(TimerExpire.get(-1).isExpire());
    }
}
