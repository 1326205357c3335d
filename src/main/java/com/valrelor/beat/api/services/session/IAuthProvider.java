package com.valrelor.beat.api.services.session;

/**
 * The signed-in user's access token and the name (email) it was issued for.
 */
public class IAuthProvider {
    private final String token;
    private final String userName;

    public IAuthProvider(String token, String userName) {
        this.token = token;
        this.userName = userName;
    }

    public String getToken() {
        return token;
    }

    public String getUserName() {
        return userName;
    }
}
