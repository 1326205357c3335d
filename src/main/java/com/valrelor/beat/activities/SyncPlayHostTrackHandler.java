/*
 * Receives the host's current track from a track lookup and stores it on the state machine as
 * currentTrack. It then posts SyncPlayTrackViewsRunnable to the activity's main handler, which
 * updates the views on that handler's thread. A failed lookup is only logged, leaving the previous
 * track and views in place.
 */
package com.valrelor.beat.activities;

import android.util.Log;

import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;

final class SyncPlayHostTrackHandler implements BaseResolver.AlbumListWithTotalCountResultHandler {
    final SyncPlayActivity.SyncPlayListenerStateMachine stateMachine;

    SyncPlayHostTrackHandler(SyncPlayActivity.SyncPlayListenerStateMachine syncPlayListenerStateMachine) {
        this.stateMachine = syncPlayListenerStateMachine;
    }

    @Override
    public final void onSuccess(Object result) {
        TrackContent trackContent = (TrackContent) result;
        // Assigned before posting, because the runnable reads the track from the state machine
        // rather than receiving it.
        this.stateMachine.currentTrack = trackContent;
        this.stateMachine.activity.mainHandler.post(new SyncPlayTrackViewsRunnable(this));
    }

    @Override
    public final void onError(Throwable error) {
        Log.e("beat.syncplay", "Error on TrackResolver#getTrackByTrackId()", error);
    }
}
