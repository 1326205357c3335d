package com.valrelor.beat;

/**
 * Marker event with no fields; its type alone is the message.
 */
public class Events$HomeNavigationBarClickEvent {
    public Events$HomeNavigationBarClickEvent() {
    }
}
