/*
 * Shows the overlay when the video surface is tapped. It cancels any pending hide and fade,
 * restores full alpha and lifts the three landing buttons above the seekbar with 200 ms
 * animations. Then it brings the system bars back and schedules the hide runnable 2.5 seconds
 * later. Each tap restarts that delay, so the overlay stays up for 2.5 seconds after the last tap.
 */
package com.valrelor.beat.home.beatv;

import android.view.View;
import android.view.ViewGroup;

import com.valrelor.beat.home.beatv.buttons.BeatVAdLandingButton;
import com.valrelor.beat.home.beatv.buttons.BeatVAdButtonLiftListener;
import com.valrelor.beat.home.beatv.buttons.BeatVChannelLandingButton;
import com.valrelor.beat.home.beatv.buttons.BeatVChannelButtonLiftListener;
import com.valrelor.beat.home.beatv.buttons.BeatVTrackLandingButton;
import com.valrelor.beat.home.beatv.buttons.BeatVTrackButtonLiftListener;
import com.nineoldandroids.animation.ValueAnimator;

final class BeatVVideoClickListener implements View.OnClickListener {
    private BeatVVideoActivity activity;

    BeatVVideoClickListener(BeatVVideoActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Removing the queued runnable first keeps only one hide pending; without it, every tap
        // would add another.
        this.activity.touchControllerContainer.removeCallbacks(this.activity.touchControllerHideRunnable);
        this.activity.touchControllerInvisibleAnimator.cancel();
        // A cancelled fade can leave partial alpha, so it is reset to 1 before the overlay is
        // shown.
        this.activity.touchControllerContainer.setAlpha(1f);
        this.activity.touchControllerContainer.setVisibility(View.VISIBLE);

        // Lift the landing buttons above the seekbar
        BeatVTrackLandingButton beatVTrackLandingButton = this.activity.beatVTrackLandingButton;
        int seekbarHeight = this.activity.seekbarHeight;
        ViewGroup.MarginLayoutParams containerParams = (ViewGroup.MarginLayoutParams) beatVTrackLandingButton.trackLandingButtonContainer.getLayoutParams();
        ViewGroup.MarginLayoutParams pageParams = (ViewGroup.MarginLayoutParams) beatVTrackLandingButton.trackPageView.getLayoutParams();
        int trackBottomMargin = containerParams.bottomMargin;
        // With a bottom margin of 30 px and seekbarHeight 150 px, the track container animates by
        // 120. The difference is 0 when the margin already equals seekbarHeight.
        int trackMarginDiff = seekbarHeight - trackBottomMargin;
        // A single-value ofFloat runs from 0 to the difference, and the lift listener gets the
        // start margin and the difference to apply.
        ValueAnimator trackAnimator = ValueAnimator.ofFloat(trackMarginDiff);
        trackAnimator.setDuration(200L);
        trackAnimator.addUpdateListener(new BeatVTrackButtonLiftListener(beatVTrackLandingButton, trackBottomMargin, trackMarginDiff, containerParams, pageParams));
        trackAnimator.start();

        BeatVAdLandingButton beatVAdLandingButton = this.activity.beatVAdLandingButton;
        ViewGroup.LayoutParams adLayoutParams = beatVAdLandingButton.getLayoutParams();
        // The ad button is lifted only when its params carry margins.
        if (adLayoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams adParams = (ViewGroup.MarginLayoutParams) adLayoutParams;
            int adBottomMargin = adParams.bottomMargin;
            int adMarginDiff = this.activity.seekbarHeight - adBottomMargin;
            ValueAnimator adAnimator = ValueAnimator.ofFloat(adMarginDiff);
            adAnimator.setDuration(200L);
            adAnimator.addUpdateListener(new BeatVAdButtonLiftListener(beatVAdLandingButton, adParams, adBottomMargin, adMarginDiff));
            adAnimator.start();
        }

        BeatVChannelLandingButton beatVChannelLandingButton = this.activity.beatVChannelLandingButton;
        ViewGroup.LayoutParams channelLayoutParams = beatVChannelLandingButton.getLayoutParams();
        // The channel button is lifted only when its params carry margins, like the ad button.
        if (channelLayoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams channelParams = (ViewGroup.MarginLayoutParams) channelLayoutParams;
            int channelBottomMargin = channelParams.bottomMargin;
            int channelMarginDiff = this.activity.seekbarHeight - channelBottomMargin;
            ValueAnimator channelAnimator = ValueAnimator.ofFloat(channelMarginDiff);
            channelAnimator.setDuration(200L);
            channelAnimator.addUpdateListener(new BeatVChannelButtonLiftListener(beatVChannelLandingButton, channelParams, channelBottomMargin, channelMarginDiff));
            channelAnimator.start();
        }

        // Only the layout flags are kept, so the bars show again while the layout stays full
        // screen.
        this.activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // The hide is re-armed 2500 ms from this tap.
        this.activity.touchControllerContainer.postDelayed(this.activity.touchControllerHideRunnable, 2500);
    }
}
