package com.valrelor.beat;

public class Events$OnPlayerNext {
    private final int seconds;
    private final int duration;
    private final String trackId;
    private final boolean skip;

    /**
     * Values are stored unchecked; seconds is not clamped to duration.
     */
    public Events$OnPlayerNext(int seconds, int duration, String trackId, boolean skip) {
        this.seconds = seconds;
        this.duration = duration;
        this.trackId = trackId;
        this.skip = skip;
    }

    public int getSeconds() {
        return seconds;
    }

    public int getDuration() {
        return duration;
    }

    public String getTrackId() {
        return trackId;
    }

    /**
     * Quotes trackId, so a null id prints as 'null' inside the quotes.
     */
    @Override
    public String toString() {
        return "OnPlayerNext{" +
                "seconds=" + seconds +
                ", duration=" + duration +
                ", trackId='" + trackId + '\'' +
                ", skip=" + skip +
                '}';
    }

    public boolean isSkip() {
        return skip;
    }
}
