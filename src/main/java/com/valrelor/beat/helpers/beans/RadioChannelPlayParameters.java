/*
 * Carries the settings for one radio channel or track play in public, mutable fields. One of two
 * constructors fills part of them, and setters fill the session id, the channel and who started
 * the play. setRadioChannel keeps radioChannel and radioChannelId in step, so a caller holding a
 * channel object should pass it through that setter. toString joins the fields into one string.
 */
package com.valrelor.beat.helpers.beans;

import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.services.impl.context.RadioPlayContext.InitiatedBy;

/**
 * Parameters used on starting a radio channel or track play.
 *
 * Supports {@link #toString} to describe all values of this bean.
 */
public final class RadioChannelPlayParameters {
    public String radioSessionId;
    public RadioChannel radioChannel;
    /**
     * Holds the value given to the first constructor, or 0 after the second one, until
     * setRadioChannel replaces it with the channel's own id.
     */
    public int radioChannelId;

    /**
     * Starts as SYSTEM unless setInitiatedBy is called.
     */
    public InitiatedBy initiatedBy = InitiatedBy.SYSTEM;
    public String trackId;
    public int episode;
    public String slot;
    public boolean restart = true;
    public String owner = null;
    public boolean forceTrack;

    public boolean forceEpisode;
    public RadioAd ad;

    private boolean withStopWatch = false;
    private String radioAdPlacement = "channel_entrance";

    public RadioChannelPlayParameters(int radioChannelId, String trackId, int episode, String slot, boolean restart, String owner, boolean forceTrack, boolean withStopWatch) {
        this.radioChannelId = radioChannelId;
        this.trackId = trackId;
        this.episode = episode;
        this.slot = slot;
        this.restart = restart;
        this.owner = owner;
        this.forceTrack = forceTrack;
        this.withStopWatch = withStopWatch;
    }

    public RadioChannelPlayParameters(String trackId, int episode, String slot, boolean restart, String owner, boolean forceTrack, boolean withStopWatch) {
        this.trackId = trackId;
        this.episode = episode;
        this.slot = slot;
        this.restart = true;
        this.owner = null;
        this.forceTrack = forceTrack;
        this.withStopWatch = false;
    }

    final public void setRadioSessionId(String radioSessionId) {
        this.radioSessionId = radioSessionId;
    }

    /**
     * The channel must not be null, since getId is called on it. Its id overwrites any
     * radioChannelId passed in through the first constructor.
     */
    final public void setRadioChannel(RadioChannel radioChannel) {
        this.radioChannel = radioChannel;
        this.radioChannelId = radioChannel.getId();
    }

    final public void setInitiatedBy(InitiatedBy initiatedBy) {
        this.initiatedBy = initiatedBy;
    }

    /**
     * Quoted fields keep their quotes when null, so an unset trackId prints as trackId='null'.
     */
    @Override public String toString() {
        return "RadioChannelPlayParameters{" +
                "radioSessionId='" + radioSessionId + '\'' +
                ", radioChannel=" + radioChannel +
                ", radioChannelId=" + radioChannelId +
                ", trackId='" + trackId + '\'' +
                ", episode=" + episode +
                ", slot='" + slot + '\'' +
                ", restart=" + restart +
                ", owner='" + owner + '\'' +
                ", forceTrack=" + forceTrack +
                ", withStopWatch=" + withStopWatch +
                ", ad=" + ad +
                ", radioAdplacement=" + radioAdPlacement +
                '}';
    }
}
