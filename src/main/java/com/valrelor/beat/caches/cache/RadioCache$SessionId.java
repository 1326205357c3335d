package com.valrelor.beat.caches.cache;

import com.valrelor.beat.caches.Cacheable;
import com.valrelor.beat.caches.expire.Expire;

/**
 * Holds a radio session id string with its expiry policy.
 */
public final class RadioCache$SessionId extends Cacheable<String> {
    public RadioCache$SessionId() {
    }
    public RadioCache$SessionId(String object, Expire expire) {
        super(object, expire);
    }
}
