package com.valrelor.beat.commons;

public enum PlayLog$Category {
    PLAY ("play"),
    STOP ("stop"),
    SKIP ("skip"),
    PASS_POSITION ("position-passed");
    ;

    private final String code;

    PlayLog$Category(String code) {
        this.code = code;
    }

    /**
     * Returns the code, not the constant name, e.g. PASS_POSITION gives "position-passed".
     */
    @Override
    public final String toString() {
        return code;
    }
}
