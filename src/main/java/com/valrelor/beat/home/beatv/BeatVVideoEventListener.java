/*
 * Connects the video view's events to the overlay and the landing buttons. On start, it hides the
 * cover, stops the loading view and sizes the seekbar in seconds. Each playing tick updates the
 * seekbar, switches the loading view on and off, and shows or hides the timed landing button for
 * that position. Completion pins the overlay open, lifts the buttons, fills the seekbar and starts
 * the next-clip countdown, whose callback opens the next clip. Errors show a toast and close the
 * player.
 */
package com.valrelor.beat.home.beatv;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.valrelor.beat.R;
import com.valrelor.beat.api.model.BeatVButton;
import com.valrelor.beat.home.beatv.buttons.BeatVAdLandingButton;
import com.valrelor.beat.home.beatv.buttons.BeatVAdButtonLiftListener;
import com.valrelor.beat.home.beatv.buttons.BeatVChannelLandingButton;
import com.valrelor.beat.home.beatv.buttons.BeatVChannelButtonFadeInListener;
import com.valrelor.beat.home.beatv.buttons.BeatVChannelButtonFadeOutListener;
import com.valrelor.beat.home.beatv.buttons.BeatVChannelButtonLiftListener;
import com.valrelor.beat.home.beatv.buttons.BeatVTrackLandingButton;
import com.valrelor.beat.home.beatv.buttons.BeatVTrackButtonFadeInListener;
import com.valrelor.beat.home.beatv.buttons.BeatVTrackButtonFadeOutListener;
import com.valrelor.beat.home.beatv.buttons.BeatVTrackButtonLiftListener;
import com.valrelor.beat.widgets.BeatCircleProgressBar;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.Iterator;

final class BeatVVideoEventListener implements BeatVVideoView.OnVideoViewEventListener {
    private BeatVVideoActivity activity;

    BeatVVideoEventListener(BeatVVideoActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onVideoResume() {
        // The 2.5 s auto-hide is re-armed only if the overlay is already visible, and the pause
        // image is set in every case.
        if (this.activity.touchControllerContainer.getVisibility() == View.VISIBLE) {
            this.activity.touchControllerContainer.removeCallbacks(this.activity.touchControllerHideRunnable);
            this.activity.touchControllerInvisibleAnimator.cancel();
            this.activity.touchControllerContainer.postDelayed(this.activity.touchControllerHideRunnable, 2500);
        }

        this.activity.touchControllerButton.setImageResource(R.drawable.btn_beatv_pause);
    }

    @Override
    public final void onVideoStart(MediaPlayer mp) {
        this.activity.coverImageView.setVisibility(View.INVISIBLE);
        this.activity.beatVVideoLoading.stop();
        // MediaPlayer reports the duration in milliseconds, so the seekbar range is in whole
        // seconds; e.g. 95500 ms gives 95.
        this.activity.touchControllerVideoSeekbar.setMax(mp.getDuration() / 1000);
    }

    @Override
    public final void onVideoPlaying(int playingPosition) {
        // The boolean from setProgress steers the loading view. True stops it if running; false
        // starts it unless it is already started or the video is paused.
        if (this.activity.touchControllerVideoSeekbar.setProgress(playingPosition)) {
            if (this.activity.beatVVideoLoading.isStart) {
                this.activity.beatVVideoLoading.stop();
            }
        } else if (!this.activity.beatVVideoLoading.isStart && !this.activity.beatVVideo.isPaused) {
            this.activity.beatVVideoLoading.start();
        }

        // Show or hide the landing button whose show time matches the playing position
        Iterator<BeatVButton> iterator = this.activity.beatVButtons.iterator();
        while (iterator.hasNext()) {
            BeatVButton beatVButton = iterator.next();
            if (this.activity.currentSetBeatVButtonId == beatVButton.getId() && !beatVButton.isShowtime(playingPosition)) {
                // Cleared before hiding, so the show check below can pick up the same button or
                // another one within this tick.
                this.activity.currentSetBeatVButtonId = -1;
                switch(beatVButton.getButtonType()) {
                    case "landing":
                        this.activity.beatVAdLandingButton.hide();
                        break;
                    case "track": {
                        BeatVTrackLandingButton beatVTrackLandingButton = this.activity.beatVTrackLandingButton;
                        // The track button fades from 1 to 0, and the fade-out listener is given
                        // the button.
                        ObjectAnimator animator = ObjectAnimator.ofFloat(beatVTrackLandingButton, "alpha", new float[]{1f, 0f});
                        animator.addListener(new BeatVTrackButtonFadeOutListener(beatVTrackLandingButton));
                        animator.start();
                        break;
                    }
                    case "channel": {
                        BeatVChannelLandingButton beatVChannelLandingButton = this.activity.beatVChannelLandingButton;
                        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(beatVChannelLandingButton, "alpha", new float[]{1f, 0f});
                        // The channel text and icon are cleared as the fade starts, so the button
                        // goes blank while it fades.
                        beatVChannelLandingButton.titleText.setText("");
                        beatVChannelLandingButton.descText.setText("");
                        beatVChannelLandingButton.iconImage.setImageBitmap(null);
                        objectAnimator.addListener(new BeatVChannelButtonFadeOutListener(beatVChannelLandingButton));
                        objectAnimator.start();
                        break;
                    }
                    default:
                        Log.w("BeatVVideoActivity", "Another type button support soon");
                        break;
                }
            }
            // Show check: the ids differ and the position is inside the button's show time. With
            // nothing shown (-1) and a track button covering the position, its id is recorded and
            // the track button fades in.
            if (this.activity.currentSetBeatVButtonId != beatVButton.getId() && beatVButton.isShowtime(playingPosition)) {
                this.activity.currentSetBeatVButtonId = beatVButton.getId();
                switch(beatVButton.getButtonType()) {
                    case "landing":
                        this.activity.beatVAdLandingButton.setData(beatVButton);
                        this.activity.beatVAdLandingButton.show();
                        // continue moves on to the next button; nothing follows the switch in the
                        // loop, so it acts like break.
                        continue;
                    case "track": {
                        this.activity.beatVTrackLandingButton.setData(beatVButton);
                        BeatVTrackLandingButton beatVTrackLandingButton = this.activity.beatVTrackLandingButton;
                        ObjectAnimator animator = ObjectAnimator.ofFloat(beatVTrackLandingButton, "alpha", new float[]{0f, 1f});
                        animator.addListener(new BeatVTrackButtonFadeInListener(beatVTrackLandingButton));
                        animator.start();
                        continue;
                    }
                    case "channel": {
                        this.activity.beatVChannelLandingButton.setData(beatVButton);
                        BeatVChannelLandingButton beatVChannelLandingButton = this.activity.beatVChannelLandingButton;
                        ObjectAnimator animator = ObjectAnimator.ofFloat(beatVChannelLandingButton, "alpha", new float[]{0f, 1f});
                        animator.addListener(new BeatVChannelButtonFadeInListener(beatVChannelLandingButton));
                        animator.start();
                        continue;
                    }
                    default:
                        Log.w("BeatVVideoActivity", "Another type button support soon");
                        continue;
                }
            }
        }

        // Immersive flags are re-applied on each tick while the overlay is hidden, so bars
        // revealed by a swipe are hidden again.
        if (this.activity.touchControllerContainer.getVisibility() != View.VISIBLE) {
            this.activity.hideSystemUI();
        }
    }

    @Override
    public final void onVideoComplete(MediaPlayer mp) {
        // Any queued hide and any running fade are dropped so the overlay stays up for the
        // countdown.
        this.activity.touchControllerContainer.removeCallbacks(this.activity.touchControllerHideRunnable);
        this.activity.touchControllerInvisibleAnimator.cancel();

        // A cancelled fade can leave partial alpha, so it is reset before showing.
        this.activity.touchControllerContainer.setAlpha(1f);
        this.activity.touchControllerContainer.setVisibility(View.VISIBLE);

        // Lift the landing buttons above the seekbar
        BeatVTrackLandingButton beatVTrackLandingButton = this.activity.beatVTrackLandingButton;
        int seekbarHeight = this.activity.seekbarHeight;
        ViewGroup.MarginLayoutParams containerParams = (ViewGroup.MarginLayoutParams) beatVTrackLandingButton.trackLandingButtonContainer.getLayoutParams();
        ViewGroup.MarginLayoutParams pageParams = (ViewGroup.MarginLayoutParams) beatVTrackLandingButton.trackPageView.getLayoutParams();
        int trackBottomMargin = containerParams.bottomMargin;
        // Same lift as on a tap: the buttons move from their current margin up to seekbarHeight
        // over 200 ms.
        int trackMarginDiff = seekbarHeight - trackBottomMargin;
        ValueAnimator trackAnimator = ValueAnimator.ofFloat(trackMarginDiff);
        trackAnimator.setDuration(200L);
        trackAnimator.addUpdateListener(new BeatVTrackButtonLiftListener(beatVTrackLandingButton, trackBottomMargin, trackMarginDiff, containerParams, pageParams));
        trackAnimator.start();

        BeatVAdLandingButton beatVAdLandingButton = this.activity.beatVAdLandingButton;
        ViewGroup.LayoutParams adLayoutParams = beatVAdLandingButton.getLayoutParams();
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
        if (channelLayoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams channelParams = (ViewGroup.MarginLayoutParams) channelLayoutParams;
            int channelBottomMargin = channelParams.bottomMargin;
            int channelMarginDiff = this.activity.seekbarHeight - channelBottomMargin;
            ValueAnimator channelAnimator = ValueAnimator.ofFloat(channelMarginDiff);
            channelAnimator.setDuration(200L);
            channelAnimator.addUpdateListener(new BeatVChannelButtonLiftListener(beatVChannelLandingButton, channelParams, channelBottomMargin, channelMarginDiff));
            channelAnimator.start();
        }

        // Only the layout flags are kept, so the system bars reappear at clip end.
        this.activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // The seekbar is set to the full duration in seconds; e.g. 95500 ms gives 95.
        this.activity.touchControllerVideoSeekbar.setProgress(mp.getDuration() / 1000);

        // The play button is hidden while the countdown runs.
        this.activity.touchControllerButton.setVisibility(View.INVISIBLE);

        // Start the countdown to the next clip
        this.activity.touchControllerProgressBar.mProgressBar.setVisibility(View.VISIBLE);
        final BeatCircleProgressBar circleProgressBar = this.activity.touchControllerProgressBar;
        if (!BeatCircleProgressBar.STATE.STOP.equals(circleProgressBar.state)) {
            Log.e("BeatCircleProgressBar", "BeatCircleProgressBar STATE is not STATE.STOP can't start :: " + circleProgressBar.state);
        } else {
            circleProgressBar.state = BeatCircleProgressBar.STATE.START;
            circleProgressBar.progressUpdateHandler.removeCallbacks(circleProgressBar.progressUpdateRunnable);
            circleProgressBar.progressUpdateAnimator.cancel();
            circleProgressBar.mProgress = 0;
            circleProgressBar.mProgressBar.setProgress(circleProgressBar.mProgress);
            circleProgressBar.progressUpdateHandler.post(circleProgressBar.progressUpdateRunnable);
        }
    }

    @Override
    public final void onVideoError() {
        // Any playback error shows a toast and closes the player, the same way the loading timeout
        // does.
        BeatToastDialog.showError(R.string.video_loading_failed);
        this.activity.finish();
    }
}
