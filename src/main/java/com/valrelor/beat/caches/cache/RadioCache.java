package com.valrelor.beat.caches.cache;

import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.model.RadioChannelListAdsBundle;
import com.valrelor.beat.api.model.RadioSection;
import com.valrelor.beat.api.model.SituationRecoChannelItem;
import com.valrelor.beat.caches.Cacheable;
import com.valrelor.beat.caches.expire.Expire;

import java.util.List;

/**
 * Cache entries of the radio screens, one nested type per cached value.
 */
public final class RadioCache {
    /**
     * Holds a single RadioAd under the supplied expiry policy.
     */
    public static final class Ad extends Cacheable<RadioAd> {
        public Ad() {
        }
        public Ad(RadioAd object, Expire expire) {
            super(object, expire);
        }
    }

    /**
     * Holds the radio channel list; the Expire passed in decides staleness.
     */
    public static final class Channels extends Cacheable<List<RadioChannel>> {
        public Channels() {
        }
        public Channels(List<RadioChannel> object, Expire expire) {
            super(object, expire);
        }
    }

    /**
     * Holds one RadioChannelListAdsBundle, expiring per the Expire given at construction.
     */
    public static final class ListAds extends Cacheable<RadioChannelListAdsBundle> {
        public ListAds() {
        }
        public ListAds(RadioChannelListAdsBundle object, Expire expire) {
            super(object, expire);
        }
    }

    /**
     * Holds the list of radio sections, expiring per the supplied Expire.
     */
    public static final class Sections extends Cacheable<List<RadioSection>> {
        public Sections() {
        }
        public Sections(List<RadioSection> object, Expire expire) {
            super(object, expire);
        }
    }

    /**
     * Holds a radio session id string with its expiry policy.
     */
    public static final class SessionId extends Cacheable<String> {
        public SessionId() {
        }
        public SessionId(String object, Expire expire) {
            super(object, expire);
        }
    }

    /**
     * Holds one SituationRecoChannelItem, expiring according to the Expire passed in.
     */
    public static final class Situation extends Cacheable<SituationRecoChannelItem> {
        public Situation() {
        }
        public Situation(SituationRecoChannelItem object, Expire expire) {
            super(object, expire);
        }
    }
}
