package com.valrelor.beat.api.services.session;

/**
 * The token endpoint answered with a token type other than "bearer".
 */
@SuppressWarnings("serial")
public class UnsupportedTokenTypeException extends Exception {
    public UnsupportedTokenTypeException(String message) {
        super(message);
    }
}
