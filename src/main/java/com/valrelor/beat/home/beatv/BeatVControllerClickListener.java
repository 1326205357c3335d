/*
 * Handles taps on the touch-controller overlay. While the video is playing, it drops any pending
 * hide and cancels a running fade, then restarts the hide sequence at once, which fades the
 * overlay and lowers the landing buttons.
 */
package com.valrelor.beat.home.beatv;

import android.view.View;

final class BeatVControllerClickListener implements View.OnClickListener {
    private BeatVVideoActivity activity;

    BeatVControllerClickListener(BeatVVideoActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (this.activity.beatVVideo.isPlaying()) {
            this.activity.touchControllerContainer.removeCallbacks(this.activity.touchControllerHideRunnable);
            this.activity.touchControllerInvisibleAnimator.cancel();
            // A zero delay still queues the hide runnable on the view's message queue, so it runs
            // after the current click has been handled rather than inside it.
            this.activity.touchControllerContainer.postDelayed(this.activity.touchControllerHideRunnable, 0);
        }
    }
}
