package com.valrelor.beat;

/**
 * Adds nothing beyond the claiming class; subscribers tell it apart by its type.
 */
public class Events$BeatBeginForegroundEvent extends Events$ActivityReferenceCountEvent {
    public Events$BeatBeginForegroundEvent(Class claimedAt) {
    	super(claimedAt);
    }
}
