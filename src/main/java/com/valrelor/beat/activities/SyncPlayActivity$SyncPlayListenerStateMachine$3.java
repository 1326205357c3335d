package com.valrelor.beat.activities;

/**
 * Refreshes the activity's now-playing views when run.
 */
final class SyncPlayActivity$SyncPlayListenerStateMachine$3 implements Runnable {
    private SyncPlayActivity.SyncPlayListenerStateMachine stateMachine;

    SyncPlayActivity$SyncPlayListenerStateMachine$3(SyncPlayActivity.SyncPlayListenerStateMachine syncPlayListenerStateMachine) {
        this.stateMachine = syncPlayListenerStateMachine;
    }

    @Override
    public final void run() {
        SyncPlayActivity.refreshNowPlaying(this.stateMachine.activity);
    }
}
