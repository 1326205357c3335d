package com.valrelor.beat;

/**
 * Carries no data; subscribers act on the event type alone.
 */
public class Events$HideTabToolbarEvent {
    public Events$HideTabToolbarEvent() {
    }
}
