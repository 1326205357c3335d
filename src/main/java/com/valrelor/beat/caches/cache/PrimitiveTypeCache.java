package com.valrelor.beat.caches.cache;

import com.valrelor.beat.caches.Cacheable;
import com.valrelor.beat.caches.expire.Expire;

/**
 * Cache entries that hold a single Long or String.
 */
public final class PrimitiveTypeCache {
    /**
     * Holds one Long value under a caller-chosen expiry policy.
     */
    public static final class LongCache extends Cacheable<Long> {
        public LongCache() {
        }

        public LongCache(Long object, Expire expire) {
            super(object, expire);
        }
    }

    public static final class StringCache extends Cacheable<String> {
        public StringCache() {
        }

        /**
         * Takes no Expire; whatever expiry applies is left to Cacheable.
         */
        public StringCache(String object) {
            super(object);
        }

        public StringCache(String object, Expire expire) {
            super(object, expire);
        }
    }
}
