package com.valrelor.beat;

public class Events$OnContinuousLoggingEvent {

    public enum STATE {
        SOUND_END,
        SOUND_START,
        CANCEL_PLAY,
        UPDATE_HAS_NEXT
    }

    public enum CONTEXT {
        MUSIC("music"),
        AD("ad");

        private final String name;

        CONTEXT(String name) {
            this.name = name;
        }

        /**
         * Returns the lowercase label, e.g. AD prints as "ad"; name() still gives "AD".
         */
        @Override
        public final String toString() {
            return name;
        }
    }

    private STATE state;
    private CONTEXT context;
    private boolean hasNext;

    public Events$OnContinuousLoggingEvent(STATE state, CONTEXT context, boolean hasNext) {
        this.state = state;
        this.context = context;
        this.hasNext = hasNext;
    }

    /**
     * Leaves context null; subscribers calling getContext must allow for that.
     */
    public Events$OnContinuousLoggingEvent(STATE state, boolean hasNext) {
        this.state = state;
        this.hasNext = hasNext;
    }

    public STATE getState() {
        return state;
    }

    public CONTEXT getContext() {
        return context;
    }

    public boolean hasNext() {
        return hasNext;
    }
}
