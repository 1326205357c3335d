package com.valrelor.beat.caches.cache;

import com.valrelor.beat.api.model.RadioChannelListAdsBundle;
import com.valrelor.beat.caches.Cacheable;
import com.valrelor.beat.caches.expire.Expire;

/**
 * Holds one RadioChannelListAdsBundle, expiring per the Expire given at construction.
 */
public final class RadioCache$ListAds extends Cacheable<RadioChannelListAdsBundle> {
    public RadioCache$ListAds() {
    }
    public RadioCache$ListAds(RadioChannelListAdsBundle object, Expire expire) {
        super(object, expire);
    }
}
