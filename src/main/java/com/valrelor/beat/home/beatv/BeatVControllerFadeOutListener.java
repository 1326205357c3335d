/*
 * Sets the touch-controller overlay to INVISIBLE when the activity's 350 ms alpha-to-zero
 * animation ends, so the faded overlay goes from transparent to hidden.
 */
package com.valrelor.beat.home.beatv;

import android.view.View;

import com.valrelor.beat.utils.AnimUtil;
import com.nineoldandroids.animation.Animator;

final class BeatVControllerFadeOutListener extends AnimUtil.SimpleAnimatorListener {
    private BeatVVideoActivity activity;

    BeatVControllerFadeOutListener(BeatVVideoActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        this.activity.touchControllerContainer.setVisibility(View.INVISIBLE);
    }
}
