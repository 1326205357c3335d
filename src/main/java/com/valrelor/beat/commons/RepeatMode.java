/*
 * Lists the repeat modes with integer codes, turns codes back into modes, and cycles through the
 * modes.
 */
package com.valrelor.beat.commons;

public enum RepeatMode {
    NONE (0),   /* Not repeat */
    SINGLE(16), /* Repeat a track */
    CONTEXT(17);/* Repeat a playlist */

    public final int code;

    private RepeatMode(int code) {
        this.code = code;
    }

    /**
     * Returns null for any code other than 0, 16 or 17.
     */
    public static RepeatMode asCode(int code) {
        if (code == NONE.code) return NONE;
        if (code == SINGLE.code) return SINGLE;
        if (code == CONTEXT.code) return CONTEXT;
        return null;
    }

    /**
     * Cycles NONE to CONTEXT to SINGLE and back to NONE.
     */
    public final RepeatMode next() {
        if (this == CONTEXT) return SINGLE;
        if (this == SINGLE) return NONE;
        if (this == NONE) return CONTEXT;
        return NONE;
    }
}
