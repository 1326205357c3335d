/*
 * Invalidation groups for memory cache entries, each with a logged timeout number.
 */
package com.valrelor.beat.caches;

public enum Level {
    NOT_AFFECTED(-1),
    ZERO(0),
    ONE(10),
    TWO(20),
    THREE(30),
    FOUR(40);

    public int timeout = -1;

    private Level(int timeout) {
        this.timeout = timeout;
    }
}
