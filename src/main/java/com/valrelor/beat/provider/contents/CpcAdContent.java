package com.valrelor.beat.provider.contents;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.valrelor.beat.api.model.RadioAd;

/**
 * A feed ad row of the "cpc_ads" table. next_candidate_ad holds the _id of the ad shown when this
 * one gets no fill.
 */
public class CpcAdContent extends BaseContent {
    public static final Parcelable.Creator<CpcAdContent> CREATOR = new Parcelable.Creator<CpcAdContent>() {
        @Override
        public CpcAdContent createFromParcel(Parcel parcel) {
            return new CpcAdContent(parcel);
        }

        @Override
        public CpcAdContent[] newArray(int size) {
            return new CpcAdContent[size];
        }
    };

    public CpcAdContent(Parcel parcel) {
        super(parcel);
    }

    public CpcAdContent(RadioAd ad) {
        values.put("id", ad.getId());
        values.put("stream_type", ad.getAdType());
        values.put("radio_ad_id", ad.getId());
        values.put("name", ad.getName());
        values.put("description", ad.getDescription());
        values.put("cover_url", ad.getImageUrl());
        values.put("landing_url", ad.getLandingUrl());
        values.put("landing_title", ad.getLandingTitle());
        values.put("icon_url", ad.getIconUrl());
        values.put("fb_placement_id", ad.getFacebookPlacementId());
        values.put("ad_message", ad.getAdMessage());
    }

    public CpcAdContent(Cursor c) {
        values.put("_id", c.getLong(c.getColumnIndex("_id")));
        for (String column : new String[] { "id", "stream_type", "radio_ad_id", "name", "description", "cover_url",
                "landing_url", "landing_title", "icon_url", "fb_placement_id", "ad_message" }) {
            values.put(column, c.getString(c.getColumnIndex(column)));
        }
        int next = c.getColumnIndex("next_candidate_ad");
        if (next >= 0 && !c.isNull(next)) {
            values.put("next_candidate_ad", c.getLong(next));
        }
    }

    public final String getRadioAdId() {
        return values.getAsString("radio_ad_id");
    }

    public final String getName() {
        return values.getAsString("name");
    }

    public final String getDescription() {
        return values.getAsString("description");
    }

    public final String getCoverUrl() {
        return values.getAsString("cover_url");
    }

    public final String getLandingUrl() {
        return values.getAsString("landing_url");
    }

    public final String getLandingTitle() {
        return values.getAsString("landing_title");
    }

    public final String getIconUrl() {
        return values.getAsString("icon_url");
    }

    public final String getFbPlacementId() {
        return values.getAsString("fb_placement_id");
    }

    public final String getAdMessage() {
        return values.getAsString("ad_message");
    }

    /**
     * Row id of the next candidate ad, or null when there is none.
     */
    public final Long getNextCpcAdContentId() {
        return values.getAsLong("next_candidate_ad");
    }
}
