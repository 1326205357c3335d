/*
 * Completes a star request started by SyncPlayStarTrackFetchHandler. Success sets the star button
 * to true on the tapped activity. Failure logs the error and shows a short error toast without
 * resetting the button, so it keeps the state the tap gave it.
 */
package com.valrelor.beat.activities;

import android.util.Log;

import com.valrelor.beat.R;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.widgets.BeatToastDialog;

final class SyncPlayStarResultHandler implements BaseResolver.AlbumListWithTotalCountResultHandler {
    private SyncPlayStarTrackFetchHandler parent;

    SyncPlayStarResultHandler(SyncPlayStarTrackFetchHandler parent) {
        this.parent = parent;
    }

    @Override
    public final void onSuccess(Object result) {
        SyncPlayActivity.updateStarButton(this.parent.clickListener.activity, true);
    }

    @Override
    public final void onError(Throwable error) {
        Log.e("beat.syncplay", "Error on TrackResolver#starTrack", error);
        BeatToastDialog.showErrorShort(this.parent.clickListener.activity.getString(R.string.syncplay_error_mark_star));
    }
}
