/*
 * Declares the callbacks that report playback events for a playable, such as play, stop, skip,
 * position and first sound, and supplies one shared instance whose methods do nothing.
 */
package com.valrelor.beat.commons;

import com.valrelor.beat.services.IBeatPlayable;

public interface PlayLoggable {
    void logPlay(IBeatPlayable playable, String playContext);

    void logStop(IBeatPlayable playable, boolean isSkip);

    void logSkip(IBeatPlayable playable, int timeStamp);

    void logPositionPassed(IBeatPlayable currentPlayable, int timeStamp);

    void logFirstSound(IBeatPlayable playable);

    /**
     * Shared no-op instance, so a holder can call any of these methods without a null check and
     * nothing happens.
     */
    public final static PlayLoggable NULL = new Null();

    public static final class Null implements PlayLoggable {
        @Override public final void logPlay(IBeatPlayable playable, String playContext) {}
        @Override public final void logStop(IBeatPlayable playable, boolean isSkip) {}
        @Override public final void logSkip(IBeatPlayable playable, int timeStamp) {}
        @Override public final void logPositionPassed(IBeatPlayable currentPlayable, int timeStamp) {}
        @Override public final void logFirstSound(IBeatPlayable playable) {}
    }
}
