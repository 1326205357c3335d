package com.valrelor.beat;

/**
 * Names the track by id only; a null id is stored unchecked.
 */
public class Events$DeletePlayTrackEvent {
    private final String trackId;

    public Events$DeletePlayTrackEvent(String trackId) {
        this.trackId = trackId;
    }

    public String getTrackId() {
        return trackId;
    }
}
