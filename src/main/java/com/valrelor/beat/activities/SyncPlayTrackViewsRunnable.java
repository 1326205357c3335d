/*
 * Refreshes the now-playing views after a new host track is stored: album cover, blurred
 * background, artist, title, album name and star button. Any unfinished blur from the previous
 * track is cancelled and cleared first; a cancelled AsyncTask skips onPostExecute, so that blur's
 * result cannot replace the new background. A new album-art load is then started by calling
 * SyncPlayAlbumArtLoadRunnable directly on this thread.
 */
package com.valrelor.beat.activities;

import com.valrelor.beat.helpers.ImageHelper;

final class SyncPlayTrackViewsRunnable implements Runnable {
    final SyncPlayHostTrackHandler parent;

    SyncPlayTrackViewsRunnable(SyncPlayHostTrackHandler parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        boolean starred = true;
        ImageHelper.displayAlbumCover(this.parent.stateMachine.currentTrack, this.parent.stateMachine.activity.imgAlbum);
        if (this.parent.stateMachine.activity.blurTask != null) {
            this.parent.stateMachine.activity.blurTask.cancel(true);
            this.parent.stateMachine.activity.blurTask = null;
        }
        new SyncPlayAlbumArtLoadRunnable(this).run();
        this.parent.stateMachine.activity.txtArtist.setText(this.parent.stateMachine.currentTrack.getCoverArtistNamesString());
        this.parent.stateMachine.activity.txtTitle.setText(this.parent.stateMachine.currentTrack.getName());
        this.parent.stateMachine.activity.txtAlbum.setText(this.parent.stateMachine.currentTrack.getAlbumName());
        SyncPlayActivity activity = this.parent.stateMachine.activity;
        // A starred value of 2 passes false to the star button; any other value passes true.
        if (this.parent.stateMachine.currentTrack.getStarred() == 2) {
            starred = false;
        }
        SyncPlayActivity.updateStarButton(activity, starred);
    }
}
