package com.valrelor.beat.caches.cache;

import com.valrelor.beat.caches.Cacheable;
import com.valrelor.beat.caches.expire.Expire;

public final class PrimitiveTypeCache$StringCache extends Cacheable<String> {
    public PrimitiveTypeCache$StringCache() {
    }

    /**
     * Takes no Expire; whatever expiry applies is left to Cacheable.
     */
    public PrimitiveTypeCache$StringCache(String object) {
        super(object);
    }

    public PrimitiveTypeCache$StringCache(String object, Expire expire) {
        super(object, expire);
    }
}
