package com.valrelor.beat;

public class Events$FrontFollowEvent {
    private boolean followAll;

    /**
     * followAll is the only payload; there is no setter, so it is fixed once built.
     */
    public Events$FrontFollowEvent(boolean followAll) {
        this.followAll = followAll;
    }

    public boolean isFollowAll() {
        return followAll;
    }
}
