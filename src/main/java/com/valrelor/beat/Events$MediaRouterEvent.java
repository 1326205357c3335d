package com.valrelor.beat;

/**
 * Carries no data; the event type is the whole signal.
 */
public class Events$MediaRouterEvent {
    public Events$MediaRouterEvent() {
    }
}
