package com.valrelor.beat.activities;

import android.os.RemoteException;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.services.IBeatPlayerService;

final class SyncPlayActivity$SyncPlayListenerStateMachine$6 implements BeatApp.PlayerServiceListener {
    final SyncPlayActivity.SyncPlayListenerStateMachine stateMachine;

    SyncPlayActivity$SyncPlayListenerStateMachine$6(SyncPlayActivity.SyncPlayListenerStateMachine syncPlayListenerStateMachine) {
        this.stateMachine = syncPlayListenerStateMachine;
    }

    /**
     * Pauses only when the player is playing; only then is the play button update posted to the
     * main thread.
     */
    @Override
    public final void onConnected(IBeatPlayerService iBeatPlayerService) {
        try {
            if (iBeatPlayerService.isPlaying()) {
                iBeatPlayerService.pause();
                this.stateMachine.activity.mainHandler.post(new SyncPlayActivity$SyncPlayListenerStateMachine$6$1(this));
            }
        } catch (RemoteException e) {
        }
    }
}
