/*
 * Reacts to the album-art download started by SyncPlayAlbumArtLoadRunnable. A decoded bitmap is
 * handed to a new SyncPlayBlurTask, which is stored on the activity. A failure is only logged. A
 * cancellation re-posts the given runnable on the activity's main handler one second later.
 */
package com.valrelor.beat.activities;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

final class SyncPlayAlbumArtLoadingListener extends SimpleImageLoadingListener {
    final SyncPlayAlbumArtLoadRunnable parent;
    private Runnable thisRunnable;

    SyncPlayAlbumArtLoadingListener(SyncPlayAlbumArtLoadRunnable parent, Runnable runnable) {
        this.parent = parent;
        this.thisRunnable = runnable;
    }

    @Override
    public final void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
        // A null bitmap leaves the current background and any earlier blur task untouched.
        if (bitmap != null) {
            // The task is kept on the activity so that SyncPlayTrackViewsRunnable can cancel it
            // when the next track arrives.
            this.parent.parent.parent.stateMachine.activity.blurTask = new SyncPlayBlurTask(this);
            this.parent.parent.parent.stateMachine.activity.blurTask.execute(new Bitmap[]{bitmap});
        }
    }

    @Override
    public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        Log.e("beat.syncplay", "getAlbumArtUrl " + failReason);
    }

    @Override
    public final void onLoadingCancelled(String imageUri, View view) {
        Log.e("beat.syncplay", "getAlbumArtUrl cancelled. retry it");
        // Each cancellation schedules another attempt 1000 ms later, and nothing here limits how
        // many attempts are made.
        this.parent.parent.parent.stateMachine.activity.mainHandler.postDelayed(this.thisRunnable, 1000);
    }
}
