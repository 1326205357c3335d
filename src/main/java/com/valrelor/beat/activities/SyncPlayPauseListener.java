/*
 * Pauses the bound player only if it is currently playing, then posts SyncPlayPausedButtonRunnable
 * to update the play button. A player that is not playing produces neither a pause call nor a
 * button update.
 */
package com.valrelor.beat.activities;

import android.os.RemoteException;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.services.IBeatPlayerService;

final class SyncPlayPauseListener implements BeatApp.PlayerServiceListener {
    final SyncPlayActivity.SyncPlayListenerStateMachine stateMachine;

    SyncPlayPauseListener(SyncPlayActivity.SyncPlayListenerStateMachine syncPlayListenerStateMachine) {
        this.stateMachine = syncPlayListenerStateMachine;
    }

    @Override
    public final void onConnected(IBeatPlayerService iBeatPlayerService) {
        try {
            if (iBeatPlayerService.isPlaying()) {
                iBeatPlayerService.pause();
                // Posted through the main handler so the view update runs on that handler's
                // thread.
                this.stateMachine.activity.mainHandler.post(new SyncPlayPausedButtonRunnable(this));
            }
        } catch (RemoteException e) {
        }
    }
}
