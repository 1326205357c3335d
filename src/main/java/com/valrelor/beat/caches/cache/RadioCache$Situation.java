package com.valrelor.beat.caches.cache;

import com.valrelor.beat.api.model.SituationRecoChannelItem;
import com.valrelor.beat.caches.Cacheable;
import com.valrelor.beat.caches.expire.Expire;

/**
 * Holds one SituationRecoChannelItem, expiring according to the Expire passed in.
 */
public final class RadioCache$Situation extends Cacheable<SituationRecoChannelItem> {
    public RadioCache$Situation() {
    }
    public RadioCache$Situation(SituationRecoChannelItem object, Expire expire) {
        super(object, expire);
    }
}
