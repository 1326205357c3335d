package com.valrelor.beat;

public class Events$OnChatUnreadCountEvent {

    private int count = 0;

    /**
     * Stores the count as given, uncapped and unchecked.
     */
    public Events$OnChatUnreadCountEvent(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
