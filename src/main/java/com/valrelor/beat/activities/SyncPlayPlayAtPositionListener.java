/*
 * Starts playback on the bound player, seeks to the position given at construction, and then
 * reports the playing state through the state machine. Play is called before setPosition. The
 * state is reported only if both calls return without a RemoteException; a failure is logged and
 * nothing is reported.
 */
package com.valrelor.beat.activities;

import android.os.RemoteException;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.api.services.SyncPlayService;
import com.valrelor.beat.services.IBeatPlayerService;

final class SyncPlayPlayAtPositionListener implements BeatApp.PlayerServiceListener {
    private SyncPlayActivity.SyncPlayListenerStateMachine stateMachine;
    /**
     * Target playback position, passed unchanged to setPosition.
     */
    private int position;

    SyncPlayPlayAtPositionListener(SyncPlayActivity.SyncPlayListenerStateMachine syncPlayListenerStateMachine, int position) {
        this.stateMachine = syncPlayListenerStateMachine;
        this.position = position;
    }

    @Override
    public final void onConnected(IBeatPlayerService iBeatPlayerService) {
        try {
            iBeatPlayerService.play();
            iBeatPlayerService.setPosition(this.position);
            this.stateMachine.reportState(SyncPlayService.State.playing);
        } catch (RemoteException e) {
            Log.e("beat.syncplay", "player::play", e);
        }
    }
}
