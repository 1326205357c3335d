/*
 * Reports whether the bound player has finished preparing: the prepared state when
 * isPlayerPrepared returns true, and the preparing state otherwise. A RemoteException from the
 * service is logged and no state is reported.
 */
package com.valrelor.beat.activities;

import android.os.RemoteException;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.api.services.SyncPlayService;
import com.valrelor.beat.services.IBeatPlayerService;

final class SyncPlayPreparedCheckListener implements BeatApp.PlayerServiceListener {
    private SyncPlayActivity.SyncPlayListenerStateMachine stateMachine;

    SyncPlayPreparedCheckListener(SyncPlayActivity.SyncPlayListenerStateMachine syncPlayListenerStateMachine) {
        this.stateMachine = syncPlayListenerStateMachine;
    }

    @Override
    public final void onConnected(IBeatPlayerService iBeatPlayerService) {
        try {
            new StringBuilder("playService preparing? ").append(iBeatPlayerService.isPlayerPrepared());
            if (iBeatPlayerService.isPlayerPrepared()) {
                this.stateMachine.reportState(SyncPlayService.State.prepared);
            } else {
                // Any false answer is reported as preparing, whatever else the player is doing.
                this.stateMachine.reportState(SyncPlayService.State.preparing);
            }
        } catch (RemoteException e) {
            Log.e("beat.syncplay", "check prepared", e);
        }
    }
}
