package com.valrelor.beat.caches.cache;

import com.valrelor.beat.api.model.RadioSection;
import com.valrelor.beat.caches.Cacheable;
import com.valrelor.beat.caches.expire.Expire;

import java.util.List;

/**
 * Holds the list of radio sections, expiring per the supplied Expire.
 */
public final class RadioCache$Sections extends Cacheable<List<RadioSection>> {
    public RadioCache$Sections() {
    }
    public RadioCache$Sections(List<RadioSection> object, Expire expire) {
        super(object, expire);
    }
}
