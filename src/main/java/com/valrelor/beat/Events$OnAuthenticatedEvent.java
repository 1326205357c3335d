package com.valrelor.beat;

/**
 * No toString override, so printing the event shows the class and hash, not the token.
 */
public class Events$OnAuthenticatedEvent {
    private final String accessToken;
    private final String userName;
    private final boolean needSync;

    /**
     * All three values are final; null arguments are stored as given.
     */
    public Events$OnAuthenticatedEvent(String accessToken, String userName, boolean needSync) {
        this.accessToken = accessToken;
        this.userName = userName;
        this.needSync = needSync;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isNeedSync() {
        return needSync;
    }
}
