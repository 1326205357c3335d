/*
 * Closes the player when the title text is tapped. The activity's finish override also stops the
 * video and the countdown bar.
 */
package com.valrelor.beat.home.beatv;

import android.view.View;

final class BeatVTitleClickListener implements View.OnClickListener {
    private BeatVVideoActivity activity;

    BeatVTitleClickListener(BeatVVideoActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.finish();
    }
}
