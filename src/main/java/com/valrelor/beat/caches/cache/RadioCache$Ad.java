package com.valrelor.beat.caches.cache;

import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.caches.Cacheable;
import com.valrelor.beat.caches.expire.Expire;

/**
 * Holds a single RadioAd under the supplied expiry policy.
 */
public final class RadioCache$Ad extends Cacheable<RadioAd> {
    public RadioCache$Ad() {
    }
    public RadioCache$Ad(RadioAd object, Expire expire) {
        super(object, expire);
    }
}
