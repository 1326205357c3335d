package com.valrelor.beat.home.beatv.buttons;

import android.view.View;

import com.valrelor.beat.utils.AnimUtil;
import com.nineoldandroids.animation.Animator;

/**
 * Makes the button visible when a fade-in starts, so the animation shows from its first frame.
 */
public final class BeatVChannelLandingButton$3 extends AnimUtil.SimpleAnimatorListener {
    private BeatVChannelLandingButton button;

    public BeatVChannelLandingButton$3(BeatVChannelLandingButton button) {
        this.button = button;
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        button.setVisibility(View.VISIBLE);
    }
}
