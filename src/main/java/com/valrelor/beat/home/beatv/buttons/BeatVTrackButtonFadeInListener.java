/*
 * Animator listener that makes the track landing button visible when a fade-in animation starts,
 * so the fade is drawn on a shown view instead of one still hidden.
 */
package com.valrelor.beat.home.beatv.buttons;

import android.view.View;

import com.valrelor.beat.utils.AnimUtil;
import com.nineoldandroids.animation.Animator;

public final class BeatVTrackButtonFadeInListener extends AnimUtil.SimpleAnimatorListener
{
    private BeatVTrackLandingButton button;

    public BeatVTrackButtonFadeInListener(BeatVTrackLandingButton button)
    {
        this.button = button;
    }

    @Override
    public final void onAnimationStart(Animator animation)
    {
        this.button.setVisibility(View.VISIBLE);
    }
}
