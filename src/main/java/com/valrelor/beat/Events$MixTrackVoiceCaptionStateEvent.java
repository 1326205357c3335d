package com.valrelor.beat;

import com.valrelor.beat.provider.contents.MixTrackContent;

public class Events$MixTrackVoiceCaptionStateEvent {

    private final MixTrackContent mixTrack;
    private final boolean added;

    public Events$MixTrackVoiceCaptionStateEvent(MixTrackContent mixTrack, boolean added) {
        // Rejected up front so getMixId, getTrackId and toString can dereference mixTrack freely.
        if (mixTrack == null) throw new IllegalArgumentException("mixTrack is null");
        this.mixTrack = mixTrack;
        this.added = added;
    }

    public MixTrackContent getMixTrack() {
        return mixTrack;
    }

    public String getMixId() {
        return mixTrack.getMixId();
    }

    /**
     * The track id is taken from the mix track's key.
     */
    public String getTrackId() {
        return mixTrack.getKey();
    }

    public boolean isAdded() {
        return added;
    }

    @Override
    public String toString() {
        return "MixTrackVoiceCaptionStateEvent{" +
                "mixId=" + getMixId() +
                ", trackId=" + getTrackId() +
                ", added=" + added +
                '}';
    }
}
