package com.valrelor.beat;

public class Events$BeatVUnreadCountUpdateEvent {
    private int unreadCount;

    public Events$BeatVUnreadCountUpdateEvent(int count) {
        // Caps the count at 99, e.g. 150 becomes 99; negative counts pass through unchanged.
        unreadCount = count > 99 ? 99 : count;
    }

    public int getUnreadCount() {
        return unreadCount;
    }
}
