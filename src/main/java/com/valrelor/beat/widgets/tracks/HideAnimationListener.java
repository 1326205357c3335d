/*
 * Sets the action bar to GONE when the animation ends, so it stays visible while the animation
 * runs; hide() uses it for SlideUp.
 */
package com.valrelor.beat.widgets.tracks;

import android.view.View;
import android.view.animation.Animation;

import com.valrelor.beat.utils.AnimUtil.SimpleAnimationListener;

final class HideAnimationListener extends SimpleAnimationListener {
    private TrackListActionBar actionBar;

    HideAnimationListener(TrackListActionBar actionBar) {
        this.actionBar = actionBar;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        this.actionBar.setVisibility(View.GONE);
    }
}
