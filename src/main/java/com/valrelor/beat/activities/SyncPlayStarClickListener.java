/*
 * Handles taps on the star button and ignores them until a state machine with a current track
 * exists. It flips the star button at once from the track's cached isStarred value. It then
 * fetches the track again so that SyncPlayStarTrackFetchHandler can choose between starring and
 * unstarring.
 */
package com.valrelor.beat.activities;

import android.view.View;

import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.resolvers.TrackResolver;

final class SyncPlayStarClickListener implements View.OnClickListener {
    final SyncPlayActivity activity;

    SyncPlayStarClickListener(SyncPlayActivity syncPlayActivity) {
        this.activity = syncPlayActivity;
    }

    @Override
    public final void onClick(View view) {
        if (this.activity.listenerStateMachine == null || this.activity.listenerStateMachine.currentTrack == null) {
            return;
        }
        TrackContent trackContent = this.activity.listenerStateMachine.currentTrack;
        // The button changes before any server call; the success handlers set it again once the
        // star or unstar request finishes.
        SyncPlayActivity.updateStarButton(this.activity, !trackContent.isStarred());
        TrackResolver.create(this.activity).getTrackByTrackId(trackContent.getId(), new SyncPlayStarTrackFetchHandler(this, trackContent));
    }
}
