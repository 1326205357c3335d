package com.valrelor.beat.caches.cache;

import com.valrelor.beat.caches.Cacheable;
import com.valrelor.beat.caches.expire.Expire;

/**
 * Holds one Long value under a caller-chosen expiry policy.
 */
public final class PrimitiveTypeCache$LongCache extends Cacheable<Long> {
    public PrimitiveTypeCache$LongCache() {
    }

    public PrimitiveTypeCache$LongCache(Long object, Expire expire) {
        super(object, expire);
    }
}
