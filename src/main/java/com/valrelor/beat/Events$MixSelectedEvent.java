package com.valrelor.beat;

public class Events$MixSelectedEvent {
    private final String mixId;

    /**
     * Identifies the mix by id only; null is stored unchecked.
     */
    public Events$MixSelectedEvent(String mixId) {
        this.mixId = mixId;
    }

    public String getMixId() {
        return mixId;
    }
}
