/*
 * Receives the freshly fetched track after a star-button tap and sends the opposite request:
 * unstar when its starred value is 2, star for any other value. The request uses the id of the
 * track captured at tap time. Its result goes to SyncPlayStarResultHandler or
 * SyncPlayUnstarResultHandler.
 */
package com.valrelor.beat.activities;

import android.util.Log;

import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;

final class SyncPlayStarTrackFetchHandler implements BaseResolver.AlbumListWithTotalCountResultHandler {
    final SyncPlayStarClickListener clickListener;
    /**
     * Track captured when the button was tapped; only its id is used, while the starred check
     * reads the fetched result.
     */
    private TrackContent track;

    SyncPlayStarTrackFetchHandler(SyncPlayStarClickListener clickListener, TrackContent trackContent) {
        this.clickListener = clickListener;
        this.track = trackContent;
    }

    @Override
    public final void onSuccess(Object result) {
        TrackContent trackContent = (TrackContent) result;
        if (trackContent.getStarred() != 2) {
            TrackResolver.create(this.clickListener.activity).starTrack(this.track.getId(), new SyncPlayStarResultHandler(this));
        } else {
            TrackResolver.create(this.clickListener.activity).unstarTrack(this.track.getId(), new SyncPlayUnstarResultHandler(this));
        }
    }

    @Override
    public final void onError(Throwable error) {
        Log.e("beat.syncplay", "Error on ", error);
    }
}
