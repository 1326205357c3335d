package com.valrelor.beat;

public class Events$MixTrackListSortEvent {
    public Events$MixTrackListSortEvent() {
    }
}
