package com.valrelor.beat;

public class Events$FanArtistStatusEvent {
    private final String artistId;
    private final boolean fan;

    /**
     * fan gives the state for artistId; both are final once built.
     */
    public Events$FanArtistStatusEvent(String artistId, boolean fan) {
        this.artistId = artistId;
        this.fan = fan;
    }

    public String getArtistId() {
        return artistId;
    }

    public boolean isFan() {
        return fan;
    }
}
