package com.valrelor.beat.api.services.session;

/**
 * An OAuth2 error reply of the token endpoint ("error" and "error_description").
 */
@SuppressWarnings("serial")
public class OAuthException extends Exception {
    private final String error;
    private final String errorDescription;

    public OAuthException(String error, String errorDescription) {
        super(errorDescription != null ? error + ": " + errorDescription : error);
        this.error = error;
        this.errorDescription = errorDescription;
    }

    public String getError() {
        return error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
