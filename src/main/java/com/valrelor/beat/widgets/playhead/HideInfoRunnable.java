/*
 * Delayed task that makes the listener's playhead hide the track info using the sliding animation,
 * via hideMusicInfo(true).
 */
package com.valrelor.beat.widgets.playhead;

final class HideInfoRunnable implements Runnable {
    private final InfoSlideListener listener;

    HideInfoRunnable(InfoSlideListener infoSlideListener) {
        this.listener = infoSlideListener;
    }

    @Override
    public final void run() {
        PlayheadView playhead = listener.playhead;
        playhead.hideMusicInfo(true);
    }
}
