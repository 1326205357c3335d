package com.valrelor.beat;

public class Events$FriendsActivityVisibilityChange {
    private final boolean show;

    /**
     * show is final, so one event carries exactly one visibility state.
     */
    public Events$FriendsActivityVisibilityChange(boolean show) {
        this.show = show;
    }

    public boolean isShow() {
        return show;
    }
}
