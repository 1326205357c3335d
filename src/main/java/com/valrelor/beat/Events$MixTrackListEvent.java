package com.valrelor.beat;

import com.valrelor.beat.provider.contents.MixTrackContent;

import java.util.Arrays;
import java.util.List;

public class Events$MixTrackListEvent {

    private final String mixId;
    private final String[] trackIds;

    public Events$MixTrackListEvent(String mixId, String[] trackIds) {
        this.mixId = mixId;
        // Keeps the caller's array itself, so later changes to it show through getTrackIds.
        this.trackIds = trackIds;
    }

    /**
     * Copies each track's key in list order; an empty list gives an empty array, a null list
     * throws.
     */
    public Events$MixTrackListEvent(String mixId, List<MixTrackContent> mts) {
        this.mixId = mixId;
        String[] trackIds = new String[mts.size()];
        for (int i = 0; i < mts.size(); i++) {
            trackIds[i] = mts.get(i).getKey();
        }
        this.trackIds = trackIds;
    }

    public String getMixId() {
        return mixId;
    }

    /**
     * Returns the internal array, not a copy.
     */
    public String[] getTrackIds() {
        return trackIds;
    }

    @Override
    public String toString() {
        return "MixTrackListEvent{" +
                "mixId=" + mixId +
                ", trackIds=" + Arrays.toString(trackIds) +
                '}';
    }
}
