/*
 * Drives the lowering animation of a channel landing button. On each animator frame it sets the
 * bottom margin to the start margin minus the animated fraction of the delta. It then reapplies
 * the shared params object so that the layout picks up the change.
 */
package com.valrelor.beat.home.beatv.buttons;

import android.view.ViewGroup;

import com.nineoldandroids.animation.ValueAnimator;

public final class BeatVChannelButtonLowerListener implements ValueAnimator.AnimatorUpdateListener {
    private BeatVChannelLandingButton button;
    private ViewGroup.MarginLayoutParams marginLayoutParams;
    private int startMargin;
    private int delta;

    public BeatVChannelButtonLowerListener(BeatVChannelLandingButton button, ViewGroup.MarginLayoutParams marginLayoutParams, int startMargin, int delta) {
        this.button = button;
        this.marginLayoutParams = marginLayoutParams;
        this.startMargin = startMargin;
        this.delta = delta;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // For example, a start margin of 50, a delta of 40 and a fraction of 0.25 give 40. At a
        // fraction of 1 the margin reaches 10.
        marginLayoutParams.bottomMargin = (int) (startMargin - (animation.getAnimatedFraction() * delta));
        button.setLayoutParams(marginLayoutParams);
    }
}
