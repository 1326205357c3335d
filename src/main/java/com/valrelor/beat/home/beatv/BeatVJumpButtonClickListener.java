/*
 * Skips to the next clip when the jump button is tapped. It stops the countdown, computes the
 * following index and wraps to 0 past the end of the list. It then launches a fresh player for
 * that index and finishes this one.
 */
package com.valrelor.beat.home.beatv;

import android.view.View;

final class BeatVJumpButtonClickListener implements View.OnClickListener {
    private BeatVVideoActivity activity;

    BeatVJumpButtonClickListener(BeatVVideoActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.touchControllerProgressBar.stop();
        int nextPosition = this.activity.currentPosition + 1;
        if (nextPosition >= this.activity.beatVList.size()) {
            nextPosition = 0;
        }

        this.activity.startActivityForResult(BeatVVideoActivity.getInfinitePlayIntent(this.activity, nextPosition), 0);
        this.activity.finish();
    }
}
