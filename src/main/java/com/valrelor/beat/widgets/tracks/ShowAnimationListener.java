/*
 * Makes the action bar VISIBLE when an animation starts, so the bar can be seen for the whole
 * animation.
 */
package com.valrelor.beat.widgets.tracks;

import android.view.View;
import android.view.animation.Animation;

import com.valrelor.beat.utils.AnimUtil.SimpleAnimationListener;

final class ShowAnimationListener extends SimpleAnimationListener {
    private TrackListActionBar actionBar;

    ShowAnimationListener(TrackListActionBar actionBar) {
        this.actionBar = actionBar;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
        this.actionBar.setVisibility(View.VISIBLE);
    }
}
