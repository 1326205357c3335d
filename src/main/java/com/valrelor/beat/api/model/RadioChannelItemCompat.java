/*
 * Wraps one row of a radio channel list. It tags the row with an ITEM_TYPE and holds only the
 * field that type uses. Each constructor sets the type that matches its argument.
 */
package com.valrelor.beat.api.model;

import java.util.List;

public final class RadioChannelItemCompat {


    public static enum ITEM_TYPE {
        NOTICE, HEADER, SETTING, AD_STANDARD, AD_LIMIT, CHANNEL, VIDEO, BANNER, SITUATION, SECTION, SEE_MORE
    }

    public List<RadioChannel> radioMyChannels;

    public List<RadioAd> banners;

    public RadioSection radioSection;

    public ITEM_TYPE type;

    public RadioAd radioAd;

    public SituationRecoChannelItem situationRecoChannelItem;

    public RadioChannelItemCompat(SituationRecoChannelItem situationRecoChannelItem) {
        this.situationRecoChannelItem = situationRecoChannelItem;
        this.type = ITEM_TYPE.SITUATION;
    }

    public RadioChannelItemCompat(List<RadioAd> radioAdList) {
        this.banners = radioAdList;
        this.type = ITEM_TYPE.BANNER;
    }

    public RadioChannelItemCompat(RadioSection radioSection) {
        this.radioSection = radioSection;
        this.type = ITEM_TYPE.SECTION;
    }

    /**
     * Leaves type and every field null for the caller to fill. No constructor sets CHANNEL, VIDEO
     * or radioMyChannels.
     */
    public RadioChannelItemCompat() {
    }

    /**
     * Only NOTICE, AD_STANDARD and AD_LIMIT are accepted. Any other type, including null, throws
     * IllegalStateException.
     */
    public RadioChannelItemCompat(RadioAd radioAd, ITEM_TYPE type) {
        if(!(ITEM_TYPE.NOTICE.equals(type) || ITEM_TYPE.AD_STANDARD.equals(type) || ITEM_TYPE.AD_LIMIT.equals(type))){
            throw new IllegalStateException("ad type must have type : NOTICE | AD_STANDARD | AD_LIMIT");
        }
        this.radioAd = radioAd;
        this.type = type;
    }

    /**
     * Only HEADER, SETTING and SEE_MORE carry no data. Any other type throws, so a SECTION or
     * BANNER row must come from its own constructor.
     */
    public RadioChannelItemCompat(ITEM_TYPE type) {
        if(!(ITEM_TYPE.HEADER.equals(type) || ITEM_TYPE.SETTING.equals(type) || ITEM_TYPE.SEE_MORE.equals(type))){
            throw new NullPointerException("ITEM_TYPE."+type + " need value");
        }
        this.type = type;
    }


}
