/*
 * Holds a paging position: a mutable offset and a fixed limit.
 */
package com.valrelor.beat.api;

public final class BeatPager {
    public int offset;
    public final int limit;

    public BeatPager(int offset, int limit) {
        this.offset = offset;
        this.limit = limit;
    }
}
