/*
 * Sets the action bar to GONE as soon as the animation starts rather than when it ends; hide()
 * attaches it to FadeOut.
 */
package com.valrelor.beat.widgets.tracks;

import android.view.View;
import android.view.animation.Animation;

import com.valrelor.beat.utils.AnimUtil.SimpleAnimationListener;

final class HideOnStartAnimationListener extends SimpleAnimationListener {
    private TrackListActionBar actionBar;

    HideOnStartAnimationListener(TrackListActionBar actionBar) {
        this.actionBar = actionBar;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
        this.actionBar.setVisibility(View.GONE);
    }
}
