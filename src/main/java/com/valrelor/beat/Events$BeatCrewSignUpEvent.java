package com.valrelor.beat;

/**
 * Carries no data; subscribers react to the event type alone.
 */
public class Events$BeatCrewSignUpEvent {
    public Events$BeatCrewSignUpEvent() {
    }
}
