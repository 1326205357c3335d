/*
 * Completes an unstar request started by SyncPlayStarTrackFetchHandler. Success sets the star
 * button to false. Failure logs the error and shows a short error toast, leaving the button in the
 * state the tap set.
 */
package com.valrelor.beat.activities;

import android.util.Log;

import com.valrelor.beat.R;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.widgets.BeatToastDialog;

final class SyncPlayUnstarResultHandler implements BaseResolver.AlbumListWithTotalCountResultHandler {
    private SyncPlayStarTrackFetchHandler parent;

    SyncPlayUnstarResultHandler(SyncPlayStarTrackFetchHandler parent) {
        this.parent = parent;
    }

    @Override
    public final void onSuccess(Object result) {
        SyncPlayActivity.updateStarButton(this.parent.clickListener.activity, false);
    }

    @Override
    public final void onError(Throwable error) {
        Log.e("beat.syncplay", "Error on TrackResolver#unstarTrack", error);
        BeatToastDialog.showErrorShort(this.parent.clickListener.activity.getString(R.string.syncplay_error_unmark_star));
    }
}
