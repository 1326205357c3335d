/*
 * Brings the bound player into the playing state. If it is already playing, the listener's stored
 * position is refreshed from the player and the playing state is reported. Otherwise play is
 * started and SyncPlayStartedRefreshRunnable is posted to the main handler, and this method
 * reports nothing.
 */
package com.valrelor.beat.activities;

import android.os.RemoteException;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.api.services.SyncPlayService;
import com.valrelor.beat.services.IBeatPlayerService;

final class SyncPlayPlayingListener implements BeatApp.PlayerServiceListener {
    final SyncPlayActivity.SyncPlayListenerStateMachine stateMachine;

    SyncPlayPlayingListener(SyncPlayActivity.SyncPlayListenerStateMachine syncPlayListenerStateMachine) {
        this.stateMachine = syncPlayListenerStateMachine;
    }

    @Override
    public final void onConnected(IBeatPlayerService iBeatPlayerService) {
        try {
            if (iBeatPlayerService.isPlaying()) {
                // The position is stored on the listener, narrowed to int, before reportState runs
                // on the next line.
                this.stateMachine.currentListener.setPosition((int) iBeatPlayerService.getPosition());
                this.stateMachine.reportState(SyncPlayService.State.playing);
                return;
            }
            iBeatPlayerService.play();
            this.stateMachine.activity.mainHandler.post(new SyncPlayStartedRefreshRunnable(this));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
