/*
 * Update listener that shrinks the bottom margin of a landing button's compact row and of its
 * track view by the same amount on every animation frame. It mirrors the lift listener with the
 * sign reversed, and the caller supplies the starting margin, the total change and both
 * layout-param objects. Each frame works from the fraction instead of the previous value, so
 * skipped frames leave no drift.
 */
package com.valrelor.beat.home.beatv.buttons;

import android.view.ViewGroup;

import com.nineoldandroids.animation.ValueAnimator;

public final class BeatVTrackButtonLowerListener implements ValueAnimator.AnimatorUpdateListener
{
    private BeatVTrackLandingButton button;
    private int startMargin;
    private int delta;
    private ViewGroup.MarginLayoutParams trackButtonContainerParams;
    private ViewGroup.MarginLayoutParams trackViewContainerParams;

    public BeatVTrackButtonLowerListener(BeatVTrackLandingButton button, int startMargin, int delta, ViewGroup.MarginLayoutParams trackButtonContainerParams, ViewGroup.MarginLayoutParams trackViewContainerParams)
    {
        this.button = button;
        this.startMargin = startMargin;
        this.delta = delta;
        this.trackButtonContainerParams = trackButtonContainerParams;
        this.trackViewContainerParams = trackViewContainerParams;
    }

    // Moves both containers' bottom margin down from startMargin by the animated fraction of delta
    @Override
    public final void onAnimationUpdate(ValueAnimator animation)
    {
        // Example: startMargin 120, delta 100 and fraction 0.25 give 95; at fraction 1 the margin
        // ends at 20.
        int currentMargin = (int)(this.startMargin - animation.getAnimatedFraction() * this.delta);
        this.trackButtonContainerParams.bottomMargin = currentMargin;
        this.trackViewContainerParams.bottomMargin = currentMargin;
        // Setting the params again makes the views request a new layout; changing the field alone
        // would not move them.
        this.button.trackLandingButtonContainer.setLayoutParams(this.trackButtonContainerParams);
        this.button.trackPageView.setLayoutParams(this.trackViewContainerParams);
    }
}
