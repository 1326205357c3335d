package com.valrelor.beat.commons;

/**
 * Play log kinds; toString gives the code sent to the server.
 */
public final class PlayLog {
    public enum Category {
        PLAY ("play"),
        STOP ("stop"),
        SKIP ("skip"),
        PASS_POSITION ("position-passed");
        ;

        private final String code;

        Category(String code) {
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
}
