package com.valrelor.beat.activities;

import android.util.Log;

import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;

final class SyncPlayActivity$SyncPlayListenerStateMachine$10 implements BaseResolver.AlbumListWithTotalCountResultHandler {
    final SyncPlayActivity.SyncPlayListenerStateMachine stateMachine;

    SyncPlayActivity$SyncPlayListenerStateMachine$10(SyncPlayActivity.SyncPlayListenerStateMachine syncPlayListenerStateMachine) {
        this.stateMachine = syncPlayListenerStateMachine;
    }

    /**
     * Called on the resolver's callback thread. The track is stored first, then view updates are
     * posted to the main handler.
     */
    @Override
    public final void onSuccess(Object result) {
        TrackContent trackContent = (TrackContent) result;
        this.stateMachine.currentTrack = trackContent;
        this.stateMachine.activity.mainHandler.post(new SyncPlayActivity$SyncPlayListenerStateMachine$10$1(this));
    }

    @Override
    public final void onError(Throwable error) {
        // Only logs, so currentTrack and the views keep showing the previous track.
        Log.e("beat.syncplay", "Error on TrackResolver#getTrackByTrackId()", error);
    }
}
