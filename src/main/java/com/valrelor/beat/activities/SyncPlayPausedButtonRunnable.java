/*
 * Posted by SyncPlayPauseListener after a pause, this runnable calls
 * SyncPlayActivity.updatePlayButton with true for that listener's activity.
 */
package com.valrelor.beat.activities;

final class SyncPlayPausedButtonRunnable implements Runnable {
    private SyncPlayPauseListener parent;

    SyncPlayPausedButtonRunnable(SyncPlayPauseListener parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        SyncPlayActivity.updatePlayButton(this.parent.stateMachine.activity, true);
    }
}
