/*
 * Makes the action bar VISIBLE when an animation starts and brings it to the top of its parent's
 * drawing order, so siblings do not cover it.
 */
package com.valrelor.beat.widgets.tracks;

import android.view.View;
import android.view.animation.Animation;

import com.valrelor.beat.utils.AnimUtil.SimpleAnimationListener;

final class ShowFrontAnimationListener extends SimpleAnimationListener {
    private TrackListActionBar actionBar;

    ShowFrontAnimationListener(TrackListActionBar actionBar) {
        this.actionBar = actionBar;
    }
    
    @Override
    public final void onAnimationStart(Animation animation) {
        this.actionBar.setVisibility(View.VISIBLE);
        this.actionBar.getParent().bringChildToFront(this.actionBar);
    }
}
