package com.valrelor.beat.helpers;

/**
 * toString returns the lowercase key, e.g. FB gives "fb"; use name() for the constant name.
 */
public enum InvitationMethod {
    LINK("link"),
    FB("fb"),
    KAKAO("kakao"),
    MSG("msg"),
    BAND("band"),
    DEFAULT("default");

    private String method;

    InvitationMethod(final String message) {
        method = message;
    }

    @Override
    public final String toString() {
        return method;
    }
}
