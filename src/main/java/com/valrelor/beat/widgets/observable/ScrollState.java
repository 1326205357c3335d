package com.valrelor.beat.widgets.observable;

/**
 * Int constants for scroll direction; the protected constructor blocks outside instantiation.
 */
public final class ScrollState {
    public static final int DOWN = 3;
    public static final int STOP = 1;
    public static final int UP = 2;

    protected ScrollState() {
    }
}
