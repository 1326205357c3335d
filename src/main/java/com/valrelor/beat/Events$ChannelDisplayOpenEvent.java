package com.valrelor.beat;

public class Events$ChannelDisplayOpenEvent {
    private final int delay;

    public Events$ChannelDisplayOpenEvent(int delay) {
        // Scales by 1000, e.g. 3 becomes 3000; inputs above 2147483 overflow int.
        this.delay = delay * 1000;
    }

    public int getDelay() {
        return delay;
    }
}
