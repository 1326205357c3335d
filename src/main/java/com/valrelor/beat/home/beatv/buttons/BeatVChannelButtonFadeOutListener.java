/*
 * Animator listener that sets a channel landing button to GONE once its animation ends, so a
 * fade-out plays fully before the button leaves the layout.
 */
package com.valrelor.beat.home.beatv.buttons;

import android.view.View;

import com.valrelor.beat.utils.AnimUtil;
import com.nineoldandroids.animation.Animator;

public final class BeatVChannelButtonFadeOutListener extends AnimUtil.SimpleAnimatorListener {
    private BeatVChannelLandingButton button;

    public BeatVChannelButtonFadeOutListener(BeatVChannelLandingButton button) {
        this.button = button;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        button.setVisibility(View.GONE);
    }
}
