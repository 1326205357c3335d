package com.valrelor.beat;

public class Events$LikeStatusChangedEvent {
    /**
     * Public and not final; only the state is carried, with no item id.
     */
    public boolean liked;

    public Events$LikeStatusChangedEvent(boolean liked) {
        this.liked = liked;
    }
}
