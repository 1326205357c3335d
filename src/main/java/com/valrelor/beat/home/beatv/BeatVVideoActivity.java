/*
 * Full-screen player for one clip out of the cached clip list; it moves on by launching a fresh
 * instance of itself with the next index. onCreate checks the start index, binds the overlay views
 * and sizes margins around the seekbar, soft keys and status bar. It also wires the listener
 * classes, which work through its package-private fields, and starts loading the video. Taps,
 * pauses and clip end show the overlay, and touchControllerHideRunnable fades it and lowers the
 * landing buttons. EventBus play-state events let app audio pause, resume or close the video while
 * the screen is in front.
 */
package com.valrelor.beat.home.beatv;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.api.model.BeatV;
import com.valrelor.beat.api.model.BeatVButton;
import com.valrelor.beat.caches.CacheUtil;
import com.valrelor.beat.home.beatv.buttons.BeatVAdLandingButton;
import com.valrelor.beat.home.beatv.buttons.BeatVAdButtonLowerListener;
import com.valrelor.beat.home.beatv.buttons.BeatVChannelLandingButton;
import com.valrelor.beat.home.beatv.buttons.BeatVChannelButtonLowerListener;
import com.valrelor.beat.home.beatv.buttons.BeatVTrackLandingButton;
import com.valrelor.beat.home.beatv.buttons.BeatVTrackButtonLowerListener;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.services.impl.context.RadioPlayContext;
import com.valrelor.beat.utils.BeatUtil;
import com.valrelor.beat.utils.ScreenUtil;
import com.valrelor.beat.widgets.BeatCircleProgressBar;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.valrelor.beat.widgets.VideoLoadingView;
import com.valrelor.beat.widgets.VideoSeekbar;
import com.valrelor.beat.widgets.radio.SnsShareWidget;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.List;

public class BeatVVideoActivity extends BeatActivity {
    private static final String TAG = "BeatVVideoActivity";
    /**
     * Clip list read from the cache; listeners use currentPosition as an index into it to pick the
     * next clip.
     */
    List<BeatV> beatVList;
    private BeatV beatV;

    // Main view components
    ImageView coverImageView;
    BeatVVideoView beatVVideo;
    VideoLoadingView beatVVideoLoading;
    private TextView touchControllerTitle;
    ImageView touchControllerJumpButton;
    ImageView touchControllerButton;
    BeatCircleProgressBar touchControllerProgressBar;
    TextView touchControllerProgressText;
    TextView touchControllerNextClipText;
    VideoSeekbar touchControllerVideoSeekbar;
    BeatVAdLandingButton beatVAdLandingButton;
    BeatVTrackLandingButton beatVTrackLandingButton;
    BeatVChannelLandingButton beatVChannelLandingButton;
    private SnsShareWidget touchControllerShareWidget;
    View touchControllerContainer;

    /**
     * Bottom margin the landing buttons are lifted to while the overlay shows. It is the seekbar
     * height plus its bottom margin plus the button margin, plus the navigation bar height when
     * soft keys exist. It stays -1 until onCreate sets it.
     */
    int seekbarHeight = -1;

    int currentPosition = 0; // index of the playing video in beatVList

    List<BeatVButton> beatVButtons;
    /**
     * Id of the landing button currently shown from beatVButtons, or -1 for none. The event
     * listener compares it on every playback tick to decide what to show or hide.
     */
    int currentSetBeatVButtonId = -1;

    /**
     * 350 ms fade of the overlay's alpha to 0, whose end listener makes the overlay INVISIBLE. The
     * handlers that show the overlay cancel it first.
     */
    ObjectAnimator touchControllerInvisibleAnimator;

    /**
     * Countdown text template; the countdown callback swaps "##" for the seconds left.
     */
    String progressTextStringNSecs;
    String progressTextNextClip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_beatv_video);
        // The result is set up front, so every finish reports it, including the early exits just
        // below.
        setResult(111111);

        // A missing extra yields -1, which the check below rejects.
        currentPosition = getIntent().getIntExtra("start_idx", -1);

        beatVList = (List<BeatV>)CacheUtil.getInstance().getCachedObject("beatv");

        // Leaves before any views are bound when the index is missing, the cache entry is absent
        // or empty, or the index is past the end; e.g. index 3 on a three-item list exits here.
        if (currentPosition < 0
            || beatVList == null || beatVList.size() <= 0 || beatVList.size() <= currentPosition) {
            finish();
            return;
        }

        beatV = beatVList.get(currentPosition);
        // A null entry in the list also closes the player.
        if (beatV == null) {
            finish();
            return;
        }

        // Announces that video playback is starting and clears the player service's play context.
        // A RemoteException is only logged, so setup carries on.
        try {
            EventBus.getDefault().post(new Events.BeatVStartEvent());
            BeatApp.getInstance().getPlayerServiceSync().clearPlayContext();    // Reset the player's play context
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }

        // Bind view components
        coverImageView = (ImageView) findViewById(R.id.activity_beatv_video_cover);
        beatVVideo = (BeatVVideoView)findViewById(R.id.activity_beatv_video_video);
        beatVVideoLoading = (VideoLoadingView)findViewById(R.id.activity_beatv_video_loading);
        touchControllerContainer = findViewById(R.id.activity_beatv_video_touch_controller_container);
        touchControllerTitle = (TextView)findViewById(R.id.activity_beatv_video_touch_controller_title);
        touchControllerJumpButton = (ImageView)findViewById(R.id.activity_beatv_video_touch_controller_jump_btn);
        touchControllerButton = (ImageView)findViewById(R.id.activity_beatv_video_touch_controller_btn);
        // The countdown bar wraps the layout's ProgressBar with 10000, the total the countdown
        // callback subtracts progress from.
        touchControllerProgressBar = new BeatCircleProgressBar((ProgressBar) findViewById(R.id.activity_beatv_video_touch_controller_progress), 10000);
        touchControllerProgressText = (TextView)findViewById(R.id.activity_beatv_video_touch_controller_progress_text);
        touchControllerNextClipText = (TextView)findViewById(R.id.activity_beatv_video_touch_controller_skip_text);
        touchControllerVideoSeekbar = (VideoSeekbar) findViewById(R.id.activity_beatv_video_touch_controller_seekbar);
        touchControllerShareWidget = (SnsShareWidget) findViewById(R.id.activity_beatv_video_touch_controller_sns_share_widget);
        // The share widget shows only when the clip has a share URL, and its external click
        // listener pauses the video.
        if (TextUtils.isEmpty(beatV.getShareUrl())) {
            touchControllerShareWidget.setVisibility(View.GONE);
        } else {
            touchControllerShareWidget.setVisibility(View.VISIBLE);
            touchControllerShareWidget.setType(SnsShareWidget.TYPE.BEATV);
            touchControllerShareWidget.setBeatV(beatV);
            touchControllerShareWidget.setExternalClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    beatVVideo.pause();
                }
            });
        }

        beatVAdLandingButton = (BeatVAdLandingButton) findViewById(R.id.activity_beatv_video_ad_button_landing);
        beatVTrackLandingButton = (BeatVTrackLandingButton) findViewById(R.id.activity_beatv_video_track_button_landing);
        beatVChannelLandingButton = (BeatVChannelLandingButton) findViewById(R.id.activity_beatv_video_channel_button_landing);

        Resources resources = getResources();
        // The three dimensions are summed as floats and truncated once; e.g. 48.5 + 16.5 + 10
        // gives 75 px.
        seekbarHeight = (int)(resources.getDimension(R.dimen.view_video_seekbar_height) + resources.getDimension(R.dimen.view_video_seekbar_bottom_margin) + resources.getDimension(R.dimen.view_video_beatv_button_bottom_margin));
        progressTextStringNSecs = getString(R.string.play_next_clip_n_seconds);
        progressTextNextClip = getString(R.string.play_next_clip);
        // The overlay starts hidden; taps, pauses and clip end show it.
        touchControllerContainer.setVisibility(View.INVISIBLE);

        // Cancels any earlier image load bound to the cover view before showing this clip's
        // poster. The poster stays until onVideoStart hides the cover.
        ImageLoader.getInstance().cancelDisplayTask(coverImageView);
        ImageLoader.getInstance().displayImage(beatV.getPosterUrl(), coverImageView, BeatApp.getAppDefaultCoverImageOptions().build());

        touchControllerInvisibleAnimator = ObjectAnimator.ofFloat(touchControllerContainer, "alpha", new float[]{0f});
        touchControllerInvisibleAnimator.setDuration(350L);
        touchControllerInvisibleAnimator.addListener(new BeatVControllerFadeOutListener(this));

        beatVButtons = beatV.getButtons();
        // Reset so that no landing button counts as shown for the new clip.
        currentSetBeatVButtonId = -1;

        beatVVideo.setOnVideoViewEventListener(new BeatVVideoEventListener(this));

        beatVVideo.setOnClickListener(new BeatVVideoClickListener(this));

        touchControllerButton.setVisibility(View.VISIBLE);
        touchControllerNextClipText.setVisibility(View.VISIBLE);
        touchControllerJumpButton.setVisibility(View.INVISIBLE);
        touchControllerProgressText.setVisibility(View.INVISIBLE);


        // SoftKey
        if (BeatUtil.isSoftKeyExist()) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) touchControllerVideoSeekbar.getLayoutParams();
            Resources resources1 = getResources();
            int sideMarginPx = (int)resources1.getDimension(R.dimen.view_video_seekbar_side_margin);
            int bottomMarginPx = (int)resources1.getDimension(R.dimen.view_video_seekbar_bottom_margin);
            params.setMargins(sideMarginPx, 0, sideMarginPx, bottomMarginPx + ScreenUtil.getNabVarHeight(this));
            touchControllerVideoSeekbar.setLayoutParams(params);
            seekbarHeight += ScreenUtil.getNabVarHeight(this);
        }

        // The share widget sits above the lifted track button at seekbarHeight plus the track
        // button height plus toPx(10f). This runs after the soft-key block, so the navigation bar
        // height is already included.
        if (touchControllerShareWidget.getVisibility() != View.GONE) {
            RelativeLayout.LayoutParams shareWidgetParams = (RelativeLayout.LayoutParams) touchControllerShareWidget.getLayoutParams();
            Resources resources1 = getResources();
            int trackButtonHeight = (int)resources1.getDimension(R.dimen.view_video_beatv_track_button_height);
            int sideMargin = ScreenUtil.toPx(10f);

            shareWidgetParams.bottomMargin = seekbarHeight + trackButtonHeight + sideMargin;
            touchControllerShareWidget.setLayoutParams(shareWidgetParams);
        }

        // Status bar
        RelativeLayout.LayoutParams titleParam = (RelativeLayout.LayoutParams) touchControllerTitle.getLayoutParams();
        // The title is placed below the status bar, because the full-screen layout flags let
        // content draw under it.
        titleParam.setMargins(
            ScreenUtil.toPx(10f),
            ScreenUtil.toPx(22f) + ScreenUtil.getStatusBarHeight(this),
            0,
            0);
        touchControllerTitle.setLayoutParams(titleParam);
        touchControllerContainer.setOnClickListener(new BeatVControllerClickListener(this));

        touchControllerTitle.setText(beatV.getDesc());
        touchControllerTitle.setOnClickListener(new BeatVTitleClickListener(this));

        touchControllerButton.setImageResource(beatVVideo.isPlaying() ? R.drawable.btn_beatv_play : R.drawable.btn_beatv_pause);
        touchControllerButton.setOnClickListener(new BeatVPlayButtonClickListener(this));

        touchControllerVideoSeekbar.setUpdateFrequency(1);

        touchControllerProgressBar.mUpdateFrequency = 500;
        touchControllerProgressBar.onBeatVProgressCallback = new BeatVNextClipCountdownCallback(this);

        touchControllerJumpButton.setOnClickListener(new BeatVJumpButtonClickListener(this));

        touchControllerNextClipText.setOnClickListener(new BeatVNextClipTextClickListener(this));

        // Loading gives up after 59000 ms in the global version and 20000 ms otherwise; it then
        // shows an error toast and closes the player.
        beatVVideoLoading.setLoadingTimeoutListener(
            (BeatPreference.isGlobalVersion()) ? 59000 : 20000,
            new VideoLoadingView.LoadingTimeoutListener() {
                @Override
                public void onTimeout() {
                    BeatToastDialog.showError(R.string.video_loading_failed);
                    finish();
                }
            });
        beatVVideoLoading.start();

        // The id and URL are handed over last, after every listener is wired, so video events find
        // the views and callbacks in place.
        beatVVideo.setVideoIdAndUrl(beatV.getId(), beatV.getVideoUrl());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Registering with EventBus here and unregistering in onPause limit play-state events to
        // the time this screen is in front.
        super.onResume();
        hideSystemUI();
        beatVVideo.playOrResume();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        beatVVideo.pause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 111111 is handled: it passes the same result on and closes this
        // instance. The next-clip launches in this package use request code 0.
        switch(requestCode) {
            case 111111:
                setResult(111111);
                finish();
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the intent the listeners use to open the clip at start_idx; onCreate reads the same
     * extra key back.
     */
    public static Intent getInfinitePlayIntent(Context packageContext, int start_idx) {
        Intent intent = new Intent(packageContext, BeatVVideoActivity.class);
        intent.putExtra("start_idx", start_idx);
        return intent;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void finish() {
        // Besides finishing, this stops the video and the countdown bar. The null checks cover the
        // early exits in onCreate, which run before those views are bound.
        super.finish();
        if (beatVVideo != null) {
            beatVVideo.stop(false);
        }
        if (touchControllerProgressBar != null) {
            touchControllerProgressBar.stop();
        }
    }

    /**
     * Hides the overlay. It starts the 350 ms fade and animates each landing button from its
     * current bottom margin down to its default over 200 ms, then re-enters immersive mode. The
     * tap, play and resume handlers post it with delays, and each removes it before posting again.
     */
    Runnable touchControllerHideRunnable = new Runnable() {
        @Override
        public void run() {
            touchControllerInvisibleAnimator.start();

            // Move the landing buttons back down to their default bottom margin
            BeatVAdLandingButton adButton = beatVAdLandingButton;
            ViewGroup.LayoutParams adLayoutParams = adButton.getLayoutParams();
            // Lowering runs only when the params are RelativeLayout.LayoutParams. A margin of 120
            // with a default of 40 gives a difference of 80 to lower by.
            if (adLayoutParams instanceof RelativeLayout.LayoutParams) {
                ViewGroup.MarginLayoutParams adParams = (ViewGroup.MarginLayoutParams) adLayoutParams;
                int adBottomMargin = adParams.bottomMargin;
                int adMarginDiff = adBottomMargin - adButton.defaultItemBottomMargin;
                ValueAnimator adAnimator = ValueAnimator.ofFloat(adMarginDiff);
                adAnimator.setDuration(200L);
                adAnimator.addUpdateListener(new BeatVAdButtonLowerListener(adButton, adParams, adBottomMargin, adMarginDiff));
                adAnimator.start();
            }

            BeatVTrackLandingButton trackButton = beatVTrackLandingButton;
            ViewGroup.MarginLayoutParams containerParams = (ViewGroup.MarginLayoutParams) trackButton.trackLandingButtonContainer.getLayoutParams();
            ViewGroup.MarginLayoutParams pageParams = (ViewGroup.MarginLayoutParams) trackButton.trackPageView.getLayoutParams();
            int trackBottomMargin = containerParams.bottomMargin;
            // The track container is lowered without a type check, from its current margin down to
            // its default.
            int trackMarginDiff = trackBottomMargin - trackButton.defaultItemBottomMargin;
            ValueAnimator trackAnimator = ValueAnimator.ofFloat(trackMarginDiff);
            trackAnimator.setDuration(200L);
            trackAnimator.addUpdateListener(new BeatVTrackButtonLowerListener(trackButton, trackBottomMargin, trackMarginDiff, containerParams, pageParams));
            trackAnimator.start();

            BeatVChannelLandingButton channelButton = beatVChannelLandingButton;
            ViewGroup.LayoutParams channelLayoutParams = channelButton.getLayoutParams();
            // The channel button is lowered only under the same RelativeLayout.LayoutParams check
            // as the ad button.
            if (channelLayoutParams instanceof RelativeLayout.LayoutParams) {
                ViewGroup.MarginLayoutParams channelParams = (ViewGroup.MarginLayoutParams) channelLayoutParams;
                int channelBottomMargin = channelParams.bottomMargin;
                int channelMarginDiff = channelBottomMargin - channelButton.defaultItemBottomMargin;
                ValueAnimator channelAnimator = ValueAnimator.ofFloat(channelMarginDiff);
                channelAnimator.setDuration(200L);
                channelAnimator.addUpdateListener(new BeatVChannelButtonLowerListener(channelButton, channelParams, channelBottomMargin, channelMarginDiff));
                channelAnimator.start();
            }

            hideSystemUI();
        }
    };

    /**
     * Immersive full screen. The layout flags let content draw under the bars, and the
     * hide-navigation, fullscreen and immersive flags keep both bars hidden until the user swipes
     * from an edge.
     */
    final void hideSystemUI() {
        Window window = getWindow();
        final View decorView = window.getDecorView();

        int systemUIVisibility = 0 | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        systemUIVisibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        systemUIVisibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        systemUIVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE;

        decorView.setSystemUiVisibility(systemUIVisibility);
    }

    /**
     * Reacts to the app's audio play-state events. A radio context closes the player, and audio
     * starting while the video plays pauses the video. Any other case, including audio stopping,
     * resumes the video.
     */
    public void onEventMainThread(Events.PlayStateChangeEvent event) {
        if (event != null && event.getPlayContext() != null && beatVVideo != null) {
            if (event.getPlayContext() instanceof RadioPlayContext) {
                finish();
            } else if (event.isPlaying() && beatVVideo.isPlaying()) {
                beatVVideo.pause();
            } else {
                beatVVideo.playOrResume();
            }
        }
    }
}
