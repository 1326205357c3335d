/*
 * Wraps a call to SyncPlayActivity.refreshNowPlaying for the state machine's activity in a
 * Runnable, so the refresh can be posted or scheduled on a handler.
 */
package com.valrelor.beat.activities;

final class SyncPlayHostStateRefreshRunnable implements Runnable {
    private SyncPlayActivity.SyncPlayListenerStateMachine stateMachine;

    SyncPlayHostStateRefreshRunnable(SyncPlayActivity.SyncPlayListenerStateMachine syncPlayListenerStateMachine) {
        this.stateMachine = syncPlayListenerStateMachine;
    }

    @Override
    public final void run() {
        SyncPlayActivity.refreshNowPlaying(this.stateMachine.activity);
    }
}
