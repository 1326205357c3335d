/*
 * Update listener that grows the bottom margin of a landing button's compact row and of its track
 * view by the same amount on every animation frame. The caller passes the starting margin, the
 * total change and both layout-param objects. Each frame recomputes the margin from the animated
 * fraction instead of adding to the last value, so skipped frames never build up drift.
 */
package com.valrelor.beat.home.beatv.buttons;

import android.view.ViewGroup;

import com.nineoldandroids.animation.ValueAnimator;

public final class BeatVTrackButtonLiftListener implements ValueAnimator.AnimatorUpdateListener
{
    private BeatVTrackLandingButton button;
    private int startMargin;
    private int delta;
    private ViewGroup.MarginLayoutParams trackButtonContainerParams;
    private ViewGroup.MarginLayoutParams trackViewContainerParams;

    public BeatVTrackButtonLiftListener(BeatVTrackLandingButton button, int startMargin, int delta, ViewGroup.MarginLayoutParams trackButtonContainerParams, ViewGroup.MarginLayoutParams trackViewContainerParams)
    {
        this.button = button;
        this.startMargin = startMargin;
        this.delta = delta;
        this.trackButtonContainerParams = trackButtonContainerParams;
        this.trackViewContainerParams = trackViewContainerParams;
    }

    // Moves both containers' bottom margin up from startMargin by the animated fraction of delta
    @Override
    public final void onAnimationUpdate(ValueAnimator animation)
    {
        // Example: startMargin 20, delta 100 and fraction 0.5 give 70; the int cast truncates any
        // fractional pixel.
        int currentMargin = (int)(this.startMargin + animation.getAnimatedFraction() * this.delta);
        this.trackButtonContainerParams.bottomMargin = currentMargin;
        this.trackViewContainerParams.bottomMargin = currentMargin;
        // Setting the params again makes the views request a new layout; changing the bottomMargin
        // field alone would not move them.
        this.button.trackLandingButtonContainer.setLayoutParams(this.trackButtonContainerParams);
        this.button.trackPageView.setLayoutParams(this.trackViewContainerParams);
    }
}
