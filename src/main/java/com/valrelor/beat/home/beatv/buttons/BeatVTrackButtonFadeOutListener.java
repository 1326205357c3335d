/*
 * Animator listener that runs when a fade-out ends: it clears the landing button's title, artist
 * and artwork, then sets the track view, its container and the button itself to GONE so none of
 * them takes layout space.
 */
package com.valrelor.beat.home.beatv.buttons;

import android.view.View;

import com.valrelor.beat.utils.AnimUtil;
import com.nineoldandroids.animation.Animator;

public final class BeatVTrackButtonFadeOutListener extends AnimUtil.SimpleAnimatorListener
{
    private BeatVTrackLandingButton button;

    public BeatVTrackButtonFadeOutListener(BeatVTrackLandingButton button)
    {
        this.button = button;
    }

    @Override
    public final void onAnimationEnd(Animator animation)
    {
        this.button.titleTextView.setText("");
        this.button.artistTextView.setText("");
        this.button.trackImageView.setImageBitmap(null);
        this.button.trackPageView.setVisibility(View.GONE);
        this.button.trackPageViewContainer.setVisibility(View.GONE);
        this.button.setVisibility(View.GONE);
    }
}
