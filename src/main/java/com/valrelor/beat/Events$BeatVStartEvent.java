package com.valrelor.beat;

/**
 * Carries no data; the event type itself is the signal.
 */
public class Events$BeatVStartEvent {
    public Events$BeatVStartEvent() {
    }
}
