package com.valrelor.beat.helpers;

/**
 * toString returns the lowercase key, e.g. "free", not the constant name.
 */
public enum InvitationItem {
    FREE("free"),
    SHARE("share"),
    ALONE("alone"),
    DEFAULT("default");

    private String item;

    InvitationItem(final String item) {
        this.item = item;
    }

    @Override
    public final String toString() {
        return item;
    }
}
