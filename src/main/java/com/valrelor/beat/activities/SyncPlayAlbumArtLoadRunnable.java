/*
 * Starts an album-art download for the state machine's current track, reached through the parent
 * runnable chain. The target is a square of 270 units converted by ScreenUtil.toPx. Callbacks go
 * to a listener that either blurs the loaded image or re-posts this runnable.
 */
package com.valrelor.beat.activities;

import com.valrelor.beat.utils.ScreenUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

final class SyncPlayAlbumArtLoadRunnable implements Runnable {
    final SyncPlayTrackViewsRunnable parent;

    SyncPlayAlbumArtLoadRunnable(SyncPlayTrackViewsRunnable parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // Callbacks are delivered through the activity's main handler, so the listener's blur
        // launch and retry post begin on that handler's thread.
        builder.handler(this.parent.parent.stateMachine.activity.mainHandler);
        // passes itself along so a cancelled load can be retried
        ImageLoader.getInstance().loadImage(this.parent.parent.stateMachine.currentTrack.getAlbumArtUri(), new ImageSize(ScreenUtil.toPx(270.0f), ScreenUtil.toPx(270.0f)), builder.build(), new SyncPlayAlbumArtLoadingListener(this, this), null);
    }
}
