package com.valrelor.beat.activities;

final class SyncPlayActivity$SyncPlayListenerStateMachine$6$1 implements Runnable {
    private SyncPlayActivity$SyncPlayListenerStateMachine$6 parent;

    SyncPlayActivity$SyncPlayListenerStateMachine$6$1(SyncPlayActivity$SyncPlayListenerStateMachine$6 parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        // Updates the play button on the main thread.
        SyncPlayActivity.updatePlayButton(this.parent.stateMachine.activity, true);
    }
}
