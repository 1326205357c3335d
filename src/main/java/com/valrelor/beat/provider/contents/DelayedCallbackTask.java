/*
 * Holds a DelayedCallback and a TrackContent as a Runnable; DelayedCallback.callback builds one
 * and posts it to the main-thread Handler.
 */
package com.valrelor.beat.provider.contents;

public final class DelayedCallbackTask implements Runnable {
    private TrackContent.DelayedCallback owner;
    private TrackContent track;
    public DelayedCallbackTask(final TrackContent.DelayedCallback owner, final TrackContent track) {
        super();
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run() {
    }

}
