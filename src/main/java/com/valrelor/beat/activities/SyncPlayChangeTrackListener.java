/*
 * Runs once the player service is bound during a track change. It hands the sync-play context to
 * the player, marks the local listener as preparing on the new channel's track, reports that
 * state, and asks the player to prepare. Finally it releases a latch the caller waits on. The
 * latch is counted down both on the normal path and when a RemoteException is caught, so the
 * waiting thread is released when a remote call fails.
 */
package com.valrelor.beat.activities;

import android.os.RemoteException;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.api.model.SyncPlayChannel;
import com.valrelor.beat.api.services.SyncPlayService;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.services.impl.context.SyncPlayContext;

import java.util.concurrent.CountDownLatch;

final class SyncPlayChangeTrackListener implements BeatApp.PlayerServiceListener {
    private SyncPlayActivity.SyncPlayListenerStateMachine stateMachine;
    private SyncPlayContext syncPlayContext;
    private SyncPlayChannel nextChannel;
    private CountDownLatch waiter;

    SyncPlayChangeTrackListener(SyncPlayActivity.SyncPlayListenerStateMachine syncPlayListenerStateMachine, SyncPlayContext syncPlayContext, SyncPlayChannel syncPlayChannel, CountDownLatch countDownLatch) {
        this.stateMachine = syncPlayListenerStateMachine;
        this.syncPlayContext = syncPlayContext;
        this.nextChannel = syncPlayChannel;
        this.waiter = countDownLatch;
    }

    @Override
    public final void onConnected(IBeatPlayerService iBeatPlayerService) {
        try {
            new StringBuilder("changeTrack:: playServiceConnected @ ").append(Thread.currentThread().getName());
            // The context is installed first because requestPrepare, called at the end, prepares
            // whatever context the player holds.
            iBeatPlayerService.setPlayContext(this.syncPlayContext);
            // State and track id are set on the listener object before reportState runs with the
            // same preparing state.
            this.stateMachine.currentListener.setState(SyncPlayService.State.preparing.toString());
            this.stateMachine.currentListener.setTrackId(this.nextChannel.getTrackId());
            new StringBuilder("changeTrack:: reportState @ ").append(Thread.currentThread().getName());
            this.stateMachine.reportState(SyncPlayService.State.preparing);
            iBeatPlayerService.requestPrepare();
            this.waiter.countDown();
        } catch (RemoteException e) {
            Log.e("beat.syncplay", "set SyncPlayContext", e);
            this.waiter.countDown();
        }
    }
}
