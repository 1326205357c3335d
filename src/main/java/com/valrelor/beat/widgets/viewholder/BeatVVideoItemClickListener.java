/*
 * Opens the video activity with an infinite-play intent built for the tapped item's index, started
 * for a result with request code 0 so the calling activity can receive its outcome.
 */
package com.valrelor.beat.widgets.viewholder;

import android.app.Activity;
import android.view.View;

import com.valrelor.beat.home.beatv.BeatVVideoActivity;

public final class BeatVVideoItemClickListener implements View.OnClickListener {

    private Activity activity;
    private int beatVIndex;

    public BeatVVideoItemClickListener(BeatVVideoItemViewHolder holder, Activity activity, int beatVIndex) {
        this.activity = activity;
        this.beatVIndex = beatVIndex;
    }

    @Override
    public final void onClick(View view) {
        activity.startActivityForResult(BeatVVideoActivity.getInfinitePlayIntent(activity, beatVIndex), 0);
    }
}
