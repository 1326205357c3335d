/*
 * Cacheable holding a list of BeatV values with an expiry policy; it adds nothing beyond its two
 * constructors.
 */
package com.valrelor.beat.caches.cache;

import com.valrelor.beat.api.model.BeatV;
import com.valrelor.beat.caches.Cacheable;
import com.valrelor.beat.caches.expire.Expire;

import java.util.List;

public final class BeatVCache extends Cacheable<List<BeatV>> {
    public BeatVCache() {
    }
    public BeatVCache(List<BeatV> object, Expire expire) {
        super(object, expire);
    }
}
