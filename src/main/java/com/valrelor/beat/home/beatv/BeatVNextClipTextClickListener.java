/*
 * Lets a tap on the next-clip text skip straight to the following clip, with the same wrap-to-zero
 * rule as the jump button. The finish override also stops the countdown bar.
 */
package com.valrelor.beat.home.beatv;

import android.view.View;

final class BeatVNextClipTextClickListener implements View.OnClickListener {
    private BeatVVideoActivity activity;

    BeatVNextClipTextClickListener(BeatVVideoActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int nextPosition = this.activity.currentPosition + 1;
        if (nextPosition >= this.activity.beatVList.size()) {
            nextPosition = 0;
        }

        this.activity.startActivityForResult(BeatVVideoActivity.getInfinitePlayIntent(this.activity, nextPosition), 0);
        this.activity.finish();
    }
}
