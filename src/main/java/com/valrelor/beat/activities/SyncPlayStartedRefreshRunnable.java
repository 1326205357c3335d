package com.valrelor.beat.activities;

final class SyncPlayStartedRefreshRunnable implements Runnable {
    private SyncPlayPlayingListener parent;

    SyncPlayStartedRefreshRunnable(SyncPlayPlayingListener parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        // Refreshes the activity's now-playing views.
        SyncPlayActivity.refreshNowPlaying(this.parent.stateMachine.activity);
    }
}
