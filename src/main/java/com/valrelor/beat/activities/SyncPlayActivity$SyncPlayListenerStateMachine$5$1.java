package com.valrelor.beat.activities;

final class SyncPlayActivity$SyncPlayListenerStateMachine$5$1 implements Runnable {
    private SyncPlayActivity$SyncPlayListenerStateMachine$5 parent;

    SyncPlayActivity$SyncPlayListenerStateMachine$5$1(SyncPlayActivity$SyncPlayListenerStateMachine$5 parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        // Refreshes the activity's now-playing views.
        SyncPlayActivity.refreshNowPlaying(this.parent.stateMachine.activity);
    }
}
