package com.valrelor.beat.home.beatv;

import android.view.View;

final class BeatVVideoActivity$8 implements View.OnClickListener {
    private BeatVVideoActivity activity;

    BeatVVideoActivity$8(BeatVVideoActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // A tap on the title closes the screen.
        this.activity.finish();
    }
}
