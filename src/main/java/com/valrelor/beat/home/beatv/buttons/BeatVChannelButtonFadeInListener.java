/*
 * Animator listener that makes a channel landing button VISIBLE when its animation starts, so a
 * fade-in plays on a shown view.
 */
package com.valrelor.beat.home.beatv.buttons;

import android.view.View;

import com.valrelor.beat.utils.AnimUtil;
import com.nineoldandroids.animation.Animator;

public final class BeatVChannelButtonFadeInListener extends AnimUtil.SimpleAnimatorListener {
    private BeatVChannelLandingButton button;

    public BeatVChannelButtonFadeInListener(BeatVChannelLandingButton button) {
        this.button = button;
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        button.setVisibility(View.VISIBLE);
    }
}
