/*
 * A situation-based recommendation entry mapped from JSON. It either wraps a RadioChannel or
 * points to a landing URL, and it also carries a cover, a description, an episode number and a
 * slot id. For both name and id, a non-empty landing URL takes priority over the channel, and the
 * channel over a fixed fallback.
 */
package com.valrelor.beat.api.model;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SituationRecoChannel extends BeatModel {
    @Override
    public int getParcelVersion() { return 1; }

    @Override
    public boolean isComplete() {
        return true;
    }

    @JsonProperty("channel")
    RadioChannel channel;

    @JsonProperty("cover_url")
    String coverUrl;

    @JsonProperty("description")
    String description;

    /**
     * -1 means no episode; resetEpisode restores that value.
     */
    @JsonProperty("episode_no")
    int episodeNo = -1;

    /**
     * -1 means no slot; resetSlotId restores that value.
     */
    @JsonProperty("slot_id")
    int slotId = -1;

    @JsonProperty("landing_url")
    String landingUrl;

    // getters
    public RadioChannel getChannel() { return this.channel; }
    public String getCoverUrl() { return this.coverUrl; }
    public String getDescription() { return this.description; }
    public int getEpisodeNo() {
        return episodeNo;
    }
    public int getSlotId() {
        return slotId;
    }
    public String getLandingUrl() { return this.landingUrl; }

    public void resetEpisode() {
        episodeNo = -1;
    }

    public void resetSlotId() {
        slotId = -1;
    }

    public boolean isLandingItem() {
        // A null or empty landingUrl means the entry is a channel, not a landing item.
        return !TextUtils.isEmpty(landingUrl);
    }

    public String getProperName() {
        if (isLandingItem()) return "SituationLandingItem";
        if (channel != null) return channel.getName();
        return "Situation-No-Name";
    }

    public int getProperId() {
        // Landing items have no numeric id, so the URL's String hashCode serves as one. For
        // example, an entry with both a landingUrl and a channel returns the URL hash, not the
        // channel id.
        if (isLandingItem()) return landingUrl.hashCode();
        if (channel != null) return channel.getId();
        // -1 is returned when there is neither a landing URL nor a channel.
        return -1;
    }

    @Override
    public String toString() {
        return "SituationRecoChannel{" +
                "channel=" + channel +
                ", coverUrl='" + coverUrl + '\'' +
                ", description='" + description + '\'' +
                ", episodeNo=" + episodeNo +
                ", slotId=" + slotId +
                ", landingUrl='" + landingUrl + '\'' +
                '}';
    }
}
