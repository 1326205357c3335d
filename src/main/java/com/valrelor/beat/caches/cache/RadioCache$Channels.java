package com.valrelor.beat.caches.cache;

import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.caches.Cacheable;
import com.valrelor.beat.caches.expire.Expire;

import java.util.List;

/**
 * Holds the radio channel list; the Expire passed in decides staleness.
 */
public final class RadioCache$Channels extends Cacheable<List<RadioChannel>> {
    public RadioCache$Channels() {
    }
    public RadioCache$Channels(List<RadioChannel> object, Expire expire) {
        super(object, expire);
    }
}
