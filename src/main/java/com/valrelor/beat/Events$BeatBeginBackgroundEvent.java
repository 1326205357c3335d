package com.valrelor.beat;

public class Events$BeatBeginBackgroundEvent extends Events$ActivityReferenceCountEvent {
	private boolean immediate;

    public Events$BeatBeginBackgroundEvent(Class claimedAt) {
    	super(claimedAt);
    }
    
    /**
     * Sets the flag on this same instance and returns it, so it can be chained at construction.
     */
    public Events$BeatBeginBackgroundEvent immediate(){ immediate = true; return this; }
    public boolean isImmeidate() { return immediate; }
}
