package com.valrelor.beat;

public class Events$ChannelDaOnOffEvent {
    public enum VISIBILITY {OPEN, CLOSE};

    private VISIBILITY visibility;
    /**
     * Kept apart from visibility, so OPEN and CLOSE can each come with either flag value.
     */
    private boolean isExplicit;

    public Events$ChannelDaOnOffEvent(VISIBILITY visibility, boolean isExplicit) {
        this.visibility = visibility;
        this.isExplicit = isExplicit;
    }

    public VISIBILITY getVisibility() {
        return visibility;
    }

    public boolean isExplicit() {
        return isExplicit;
    }
}
