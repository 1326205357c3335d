/*
 * Hosts the video surface for a channel's video playback and switches the surrounding screen
 * between a normal layout and a full-video layout. Whenever the surface is created or changed,
 * this view's uiCallback is handed to the ShowChannelVideoPlayer singleton. That callback posts
 * start, finish, pause, progress and size updates to uiHandler, which fades this view, updates the
 * seek bar and time labels, and shows or hides timed BeatVButton overlays. The full and normal
 * modes are applied by two delayed runnables that can cancel each other, and they animate only
 * after ShowChannelVideoContainerRunnable has found the sibling views in the parent. They also use
 * the toolbar and buttons passed to setNavHeaderAndShowChannelUi, and isFullVideoMode records
 * which mode was last applied.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.BeatVButton;
import com.valrelor.beat.audio.ShowChannelVideoPlayer;
import com.valrelor.beat.home.beatv.buttons.BeatVAdLandingButton;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.utils.AnimUtil;
import com.valrelor.beat.utils.ScreenUtil;
import com.valrelor.beat.utils.TimeUtil;
import com.valrelor.beat.widgets.toolbar.NowPlayingToolbar;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import android.app.Activity;
import android.view.ViewGroup;

 public class ShowChannelVideoContainer extends RelativeLayout {
    /**
     * Public so callers can start or check the fades. Fading in shows this view, schedules full
     * mode in 2000 ms and starts the loading view. Fading out schedules normal mode at once and
     * sets this view GONE at the end.
     */
    public Animator viewFadeOutAnimator;
    public Animator viewFadeInAnimator;
    private SurfaceView surfaceView;
    private NowPlayingToolbar nowPlayingToolbar;
    private BeatVAdLandingButton beatVAdLandingButton;
    private View skipVideoTv;
    private View pauseButton;
    private View shadow;
    /**
     * Visibility the channel display ad widget had before a landing button hid it. It is restored
     * when that button goes away or a new video starts.
     */
    private int channelDALastVisibility;
    /**
     * Id of the BeatVButton now on screen, or -1 when none. It is compared with each button's
     * getId() on every seek-bar update, so a button is applied only when the id changes.
     */
    private int currentSetBeatVButtonId = -1;
    /**
     * True once a full-mode animation has started. Each mode runnable flips it before animating,
     * so a repeated post of the same mode does nothing.
     */
    private AtomicBoolean isFullVideoMode = new AtomicBoolean(false);
    /** 부모 view 에서 radio fragment 의 view 들을 찾아 자신과 연결했는지 여부.
     * false 일 때 FullScreen 이 되지 않음 */
    AtomicBoolean isParentsElementsInit = new AtomicBoolean(false);
    /**
     * Built at the end of init and assigned to the player singleton when the surface is created or
     * changed.
     */
    public ShowChannelVideoPlayer.UiCallback uiCallback = null;
    /**
     * Playback position in ms taken at the first progress tick after a start or a surface loss, or
     * -1 before that tick. Later ticks are measured against this baseline; it is not moved
     * forward.
     */
    int lastSeekBarPosition = -1;
    /**
     * Copied into the player each time the surface is created.
     */
    public int channelId;
    Handler uiHandler;
    VideoLoadingView loadingView;
    /**
     * These views live in the parent, not in this view's own layout. They stay null until
     * ShowChannelVideoContainerRunnable finds them.
     */
    View progressBar, playerControl, trackPager;
    LinearLayout seekBarContainer;
    LinearLayout guideContainer;
    SeekBar seekBar;
    TextView passedTimeTv, remainTimeTv;
    ChannelDisplayAdWidget channelDisplayAdWidget;
    private View outerPauseSkipContainer;
    /**
     * Buttons checked against the playback second on every updateSeekBar; null means no buttons
     * are checked.
     */
    public List<BeatVButton> videoButtons;

    /**
     * Every constructor calls init, so inflation and listeners are set up however the view is
     * created.
     */
    public ShowChannelVideoContainer(Context context) {
        super(context);
        init();
    }

    public ShowChannelVideoContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShowChannelVideoContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflates the layout into this view, wires the surface and fade animators, and builds
     * uiCallback. Every other method relies on the fields set here.
     */
    private void init() {
        // Bound to the thread that builds the view, so player callbacks can post view changes onto
        // it.
        uiHandler = new Handler();

        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_show_channel_video_player, this, true);
        loadingView = (VideoLoadingView)view.findViewById(R.id.view_show_channel_video_player_loading);
        surfaceView = (SurfaceView)view.findViewById(R.id.view_show_channel_video_player_surface_view);

        shadow = view.findViewById(R.id.view_show_channel_video_player_shadow);
        seekBarContainer = (LinearLayout)view.findViewById(R.id.view_show_channel_video_player_seekbar_container);
        guideContainer = (LinearLayout) view.findViewById(R.id.view_show_channel_video_player_guide);
        seekBar = (SeekBar)view.findViewById(R.id.view_show_channel_video_player_seekbar);
        passedTimeTv = (TextView)view.findViewById(R.id.view_show_channel_video_player_passed_time);
        remainTimeTv = (TextView)view.findViewById(R.id.view_show_channel_video_player_remain_time);
        beatVAdLandingButton = (BeatVAdLandingButton)view.findViewById(R.id.view_show_channel_video_player_beatv_button_landing);

        // A tap either hides the guide or changes the screen mode; see whenTouched.
        surfaceView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                whenTouched();
            }
        });

        // The player gets its display and UI callback only while a surface exists. They are
        // attached when the surface is created and cleared when it is destroyed.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Assigned again on every creation because surfaceDestroyed sets it to null.
                ShowChannelVideoPlayer.getInstance().uiCallback = uiCallback;
                ShowChannelVideoPlayer video = ShowChannelVideoPlayer.getInstance();

                // make temp var to do not clear var
                int tmpChannelId = ShowChannelVideoContainer.this.channelId;
                // already playing: restore the playing UI on the new surface
                if (video.isPlaying() && video.uiCallback != null) {
                    video.uiCallback.onPlayStarted(video);
                }
                // The channel id is copied into the player before the display is attached.
                video.channelId = tmpChannelId;
                video.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Keeps the singleton pointed at this view's callback on each surface change.
                ShowChannelVideoPlayer.getInstance().uiCallback = uiCallback;
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                ShowChannelVideoPlayer video = ShowChannelVideoPlayer.getInstance();
                    // With no surface, the player loses its display and callback. Normal mode is
                    // applied at once, cancelling any pending full switch, and the next progress
                    // tick takes a fresh baseline.
                    video.setDisplay(null);
                    video.uiCallback = null;
                    makeScreenNormal(0, true);
                    lastSeekBarPosition = -1;
            }
        });

        // Both fades animate this view's alpha by property name, so the name must match a setter
        // on the view.
        viewFadeInAnimator = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);
        viewFadeOutAnimator = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);
        viewFadeInAnimator.addListener(new AnimUtil.SimpleAnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                ShowChannelVideoContainer.this.setVisibility(VISIBLE);
                // Full mode is scheduled 2000 ms after the fade begins, cancelling any queued
                // normal switch. The loading view runs until updateSeekBar sees playback move past
                // the baseline.
                makeScreenFull(2000, true);
                loadingView.setVisibility(View.VISIBLE);
                loadingView.start();
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // The seek bar container is made visible only when the fade-in ends.
                ShowChannelVideoContainer.this.setVisibility(VISIBLE);
                ShowChannelVideoContainer.this.seekBarContainer.setVisibility(VISIBLE);
            }
        });
        viewFadeOutAnimator.addListener(new AnimUtil.SimpleAnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                makeScreenNormal(0, true);
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // GONE rather than INVISIBLE, so the view takes no layout space once faded out.
                ShowChannelVideoContainer.this.setVisibility(GONE);
            }
        });

        // All view work is posted to uiHandler rather than done inline, so it runs on the
        // handler's thread whichever thread the player calls from. Plain fields such as
        // currentSetBeatVButtonId are updated on the calling thread.
        uiCallback = new ShowChannelVideoPlayer.UiCallback() {
            @Override
            public void onPlayStarted(final MediaPlayer mp) {
                // A landing button still showing from before is hidden, and the ad widget's saved
                // visibility is restored, before the id is reset. Once the id is -1, the tick
                // logic no longer knows that button is on screen.
                if (currentSetBeatVButtonId != -1 && beatVAdLandingButton.getVisibility() == VISIBLE) {
                    beatVAdLandingButton.hide();
                    if (channelDisplayAdWidget != null) {
                        channelDisplayAdWidget.setVisibility(channelDALastVisibility);
                    }
                }
                currentSetBeatVButtonId = -1;
                // With the baseline back at -1, the next updateSeekBar starts from the new video's
                // position instead of the old one.
                lastSeekBarPosition = -1;

                EventBus.getDefault().post(new Events.InstreamDaWidgetVisibilityChangeEvent(View.INVISIBLE, View.VISIBLE));

                // Forced to false so that the makeScreenFull posted below animates into full mode
                // for the new video, as long as the parent views were found.
                isFullVideoMode.set(false);
                outerPauseSkipContainer.setVisibility(View.VISIBLE);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skipped while already running, so repeated start callbacks don't restart
                        // the fade from alpha 0.
                        if (!viewFadeInAnimator.isRunning()) {
                            viewFadeInAnimator.start();
                        }
                        surfaceView.setBackgroundResource(android.R.color.transparent);

                        // Both values are in ms. With duration 185000 and position 5000, the seek
                        // bar max is 185000, the passed label is built from 5 s and the remaining
                        // label from 180 s.
                        int duration = mp.getDuration();
                        int position = mp.getCurrentPosition();
                        seekBar.setMax(duration);
                        seekBar.setProgress(position);

                        passedTimeTv.setText(TimeUtil.sec2MinDDotSec(position / 1000));
                        remainTimeTv.setText(TimeUtil.sec2MinDDotSec((duration - position) / 1000));
                        // This 500 ms full switch is queued along with the 2000 ms one from the
                        // fade-in. Whichever runs second finds isFullVideoMode already true and
                        // does nothing.
                        makeScreenFull(500, true);
                    }
                });
            }

            @Override public void onPlayFinished() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A black background covers the surface once playback has finished.
                        surfaceView.setBackgroundResource(android.R.color.black);
                        hideGuide();
                        if (!viewFadeOutAnimator.isRunning()) {
                            viewFadeOutAnimator.start();
                        }
                        // The outer pause and skip buttons are hidden here, but not in
                        // onPlayPaused.
                        outerPauseSkipContainer.setVisibility(View.GONE);
                        makeScreenNormal(500, true);
                        if (loadingView != null) {
                            loadingView.setVisibility(INVISIBLE);
                            loadingView.stop();
                        }
                    }
                });

            }

            @Override
            public void onVideoSizeChanged(int videoWidth, int videoHeight) {
                // ScreenUtil picks the target size. A null result leaves the surface's layout size
                // unchanged.
                Point point = ScreenUtil.getBeatVVideoSize(videoWidth, videoHeight, false);
                if (point != null) {
                    LayoutParams params = (LayoutParams) surfaceView.getLayoutParams();
                    params.width = point.x;
                    params.height = point.y;
                    surfaceView.setLayoutParams(params);
                }
            }

            @Override
            public void onPlayPaused() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Unlike onPlayFinished, this starts the fade-out even if one is already
                        // running, and it leaves the outer buttons visible.
                        viewFadeOutAnimator.start();
                        makeScreenNormal(500, true);
                    }
                });
            }

            @Override
            public void updateSeekBar(final MediaPlayer mp) {
                // Buffering is judged by how far playback has moved past the baseline. With a
                // baseline of 2000 ms, a tick at 3500 ms stops a running loading view, since 1500
                // > 1000. When loadingView.isStart is false, a tick at 5500 ms hides the guide,
                // since 3500 > 3000.
                boolean isFinishedLoading = false;
                boolean isHideGuide = false;
                int position = mp.getCurrentPosition();
                final int duration = mp.getDuration();

                if (lastSeekBarPosition == -1) {
                    lastSeekBarPosition = position;
                } else {
                    // investigate video buffering
                    isFinishedLoading = loadingView.isStart && position - lastSeekBarPosition > 1000;
                    isHideGuide = !loadingView.isStart && position - lastSeekBarPosition > 3000;
                }

                // Copies that can be captured by the posted Runnable.
                final boolean copiedIsStopLoadingView = isFinishedLoading;
                final boolean copiedIsHideGuide = isHideGuide;
                final int copiedPosition = position;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (copiedIsStopLoadingView) {
                            loadingView.stop();

                            // The guide fades in only if the preference says it hasn't been shown
                            // and it isn't already visible. hideGuide sets that preference once
                            // the guide has faded out.
                            if (!BeatPreference.isShowChannelVideoViewGuideShown() && guideContainer.getVisibility() != VISIBLE) {
                                ObjectAnimator animator = ObjectAnimator.ofFloat(guideContainer, "alpha", 0f, 1f);

                                animator.addListener(new AnimUtil.SimpleAnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        guideContainer.setVisibility(VISIBLE);
                                    }
                                });

                                animator.start();
                            }
                        }

                        if (copiedIsHideGuide) {
                            hideGuide();
                        }

                        seekBar.setProgress(copiedPosition);
                        passedTimeTv.setText(TimeUtil.sec2MinDDotSec(copiedPosition / 1000));
                        remainTimeTv.setText(TimeUtil.sec2MinDDotSec((duration - copiedPosition) / 1000));
                    }
                });


                // If need, set beatVButton
                int mediaPlayerPositionSecond = mp.getCurrentPosition() / 1000;
                // Each button goes through two steps on every tick. First, the button on screen is
                // removed when its showtime no longer covers the current second. Then a different
                // button whose showtime covers it is applied.
                if (videoButtons != null) {
                    for (BeatVButton eachButton : videoButtons) {
                        // Disappear old button
                        if (currentSetBeatVButtonId == eachButton.getId()) {
                            // isShowtime gets whole seconds; for example, 65432 ms becomes 65.
                            if (! eachButton.isShowtime(mediaPlayerPositionSecond)) {
                                currentSetBeatVButtonId = -1;
                                switch (eachButton.getButtonType()) {
                                    // Only the landing type has a view to hide. Other types are
                                    // just logged, with the id already reset to -1.
                                    case "landing":
                                        beatVAdLandingButton.hide();
                                        if (channelDisplayAdWidget != null) {
                                            channelDisplayAdWidget.setVisibility(channelDALastVisibility);
                                        }
                                        break;
                                    default:
                                        Log.e("ShowChannelVideoCon", "Another type button support soon");
                                        break;
                                }
                            }
                        }

                        // Apply new button
                        if (currentSetBeatVButtonId != eachButton.getId()) {
                            if (eachButton.isShowtime(mediaPlayerPositionSecond)) {
                                // The id is recorded before the switch, so an unsupported type
                                // still counts as the current button.
                                currentSetBeatVButtonId = eachButton.getId();

                                switch (eachButton.getButtonType()) {
                                    case "landing":
                                        if (channelDisplayAdWidget != null) {
                                            // The ad widget's visibility is saved before hiding
                                            // it, so removing the landing button can restore it.
                                            channelDALastVisibility = channelDisplayAdWidget.getVisibility();
                                            channelDisplayAdWidget.setVisibility(INVISIBLE);
                                        }

                                        beatVAdLandingButton.setData(eachButton);
                                        beatVAdLandingButton.show();
                                        break;
                                    default:
                                        Log.e("ShowChannelVideoCon", "Another type button support soon");
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Must be called before any mode runnable or onPlayStarted runs, because they use the toolbar,
     * the outer container and both buttons set here. Each button only posts a PlayerControlEvent
     * carrying its own code; EventBus subscribers decide what happens.
     */
    public void setNavHeaderAndShowChannelUi(NowPlayingToolbar playToolbar,
                                             View outerButtonContainer, View pauseButton, View skipVideoTv) {
        this.nowPlayingToolbar = playToolbar;
        this.outerPauseSkipContainer = outerButtonContainer;
        this.pauseButton = pauseButton;
        this.skipVideoTv = skipVideoTv;
        this.pauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new Events.PlayerControlEvent(1));
            }
        });
        this.skipVideoTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new Events.PlayerControlEvent(2));
            }
        });
    }

    /**
     * Reports the shared player's state, not anything specific to this view.
     */
    public static boolean isPlaying() {
        return ShowChannelVideoPlayer.getInstance().isPlaying();
    }

    public final void whenTouched() {
        // First, hide guide if it showed
        if (!hideGuide()) {
            // Second:
            //  1) if video is full screen, make screen normal
            //  2) if video is normal screen, make screen full
            if (isFullVideoMode.get()) {
                // Normal mode is shown now and full mode is queued again for 2000 ms later. Both
                // calls pass false, so neither removes the other mode's queued runnable.
                makeScreenNormal(0, false);
                makeScreenFull(2000, false);
            } else {
                // A queued normal switch is not removed here, so it can still run after this one.
                makeScreenFull(0, false);
            }
        }
    }

    /**
     * second is passed to postDelayed, so it is a delay in milliseconds. Passing true first
     * removes any queued normalScreenRunnable, so an earlier normal request can't undo this
     * switch.
     */
    final void makeScreenFull(final int second, boolean isClearNormalMethod) {
        if (isClearNormalMethod) {
            removeCallbacks(normalScreenRunnable);
        }
        postDelayed(fullScreenRunnable, second);
    }

    /**
     * Same as makeScreenFull, with the two runnables swapped.
     */
    final void makeScreenNormal(final int second, boolean isClearFullMethod) {
        if (isClearFullMethod) {
            removeCallbacks(fullScreenRunnable);
        }
        postDelayed(normalScreenRunnable, second);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Runs only in normal mode and only after the parent views were found. The flag is set before
     * animating, so a second post during the animation is ignored. The controls, ad and shadow
     * fade out while the seek bar fades in and the toolbar slides up by its own height.
     */
    private Runnable fullScreenRunnable = new Runnable() {
        @Override
        public void run() {
            if (! isFullVideoMode.get() && isParentsElementsInit.get()) {
                isFullVideoMode.set(true);
                AnimatorSet s = new AnimatorSet();
                s.playTogether(
                        ObjectAnimator.ofFloat(seekBarContainer, "alpha", 0f, 1f),
                        ObjectAnimator.ofFloat(nowPlayingToolbar, "translationY", - nowPlayingToolbar.getHeight()),
                        ObjectAnimator.ofFloat(progressBar, "alpha", 1f, 0f),
                        ObjectAnimator.ofFloat(playerControl, "alpha", 1f, 0f),
                        ObjectAnimator.ofFloat(trackPager, "alpha", 1f, 0f),
                        ObjectAnimator.ofFloat(channelDisplayAdWidget, "alpha", 1f, 0f),
                        ObjectAnimator.ofFloat(shadow, "alpha", 1f, 0f),
                        ObjectAnimator.ofFloat(pauseButton, "alpha", 1f, 0f),
                        ObjectAnimator.ofFloat(skipVideoTv, "alpha", 1f, 0f)
                );
                s.addListener(new AnimUtil.SimpleAnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // 1) If there is opened DA in ChannelDisplayAd, close it
                        if (beatVAdLandingButton.getVisibility() != VISIBLE) {
                            if (channelDisplayAdWidget.isOpen) {
                                channelDisplayAdWidget.close(false, false);
                            }
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // 2) hide the faded out views
                        playerControl.setVisibility(GONE);
                        progressBar.setVisibility(INVISIBLE);
                        channelDisplayAdWidget.setVisibility(GONE);
                        shadow.setVisibility(GONE);
                        pauseButton.setVisibility(GONE);
                        skipVideoTv.setVisibility(GONE);
                    }
                });

                s.start();
            }
        }
    };
    /**
     * Returns true when it starts fading out a visible guide, which makes whenTouched skip the
     * mode change for that tap. The guide-shown preference is written only when the fade ends.
     */
    final boolean hideGuide() {
        if (guideContainer.getVisibility() == VISIBLE) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(guideContainer, "alpha", 1f, 0f);
            animator.addListener(new AnimUtil.SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    guideContainer.setVisibility(View.GONE);
                    BeatPreference.setShowChannelVideoViewGuideShown();
                }
            });

            animator.start();

            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs only in full mode and only after the parent views were found. Views are made visible at
     * the animation start so their fade-in can be seen. The ad widget stays hidden while a landing
     * button is on screen.
     */
    private Runnable normalScreenRunnable = new Runnable() {
        @Override
        public void run() {
            if (isFullVideoMode.get() && isParentsElementsInit.get()) {
                isFullVideoMode.set(false);
                AnimatorSet s = new AnimatorSet();
                s.playTogether(
                        ObjectAnimator.ofFloat(seekBarContainer, "alpha", 1f, 0f),
                        ObjectAnimator.ofFloat(nowPlayingToolbar, "translationY", 0),
                        ObjectAnimator.ofFloat(progressBar, "alpha", 0f, 1f),
                        ObjectAnimator.ofFloat(playerControl, "alpha", 0f, 1f),
                        ObjectAnimator.ofFloat(trackPager, "alpha", 0f, 1f),
                        ObjectAnimator.ofFloat(channelDisplayAdWidget, "alpha", 0f, 1f),
                        ObjectAnimator.ofFloat(shadow, "alpha", 0f, 1f),
                        ObjectAnimator.ofFloat(pauseButton, "alpha", 0f, 1f),
                        ObjectAnimator.ofFloat(skipVideoTv, "alpha", 0f, 1f)
                );
                s.addListener(new AnimUtil.SimpleAnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);

                        playerControl.setVisibility(VISIBLE);
                        progressBar.setVisibility(VISIBLE);
                        if (beatVAdLandingButton.getVisibility() != VISIBLE) {
                            channelDisplayAdWidget.setVisibility(VISIBLE);
                        }
                        shadow.setVisibility(VISIBLE);
                        pauseButton.setVisibility(VISIBLE);
                        skipVideoTv.setVisibility(VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                });

                s.start();
            }
        }
    };

    /**
     * Finds in this container's parent the sibling views that the two modes fade. If there is no
     * parent yet, it marks them as not found, so neither mode runnable animates.
     */
    public static final class ShowChannelVideoContainerRunnable implements Runnable
    {
        final ShowChannelVideoContainer container;

        public ShowChannelVideoContainerRunnable(ShowChannelVideoContainer container)
        {
            this.container = container;
        }

        public final void run()
        {
            ViewGroup viewgroup = (ViewGroup)container.getParent();
            if (viewgroup == null)
            {
                container.isParentsElementsInit.set(false);
            } else
            {
                // Ids are searched in the parent's subtree. A missing id leaves that field null,
                // while the flag is still set to true.
                container.playerControl = viewgroup.findViewById(R.id.fragment_radio_track_play_controller);
                container.trackPager = viewgroup.findViewById(R.id.fragment_radio_track_pager);
                container.progressBar = viewgroup.findViewById(R.id.pager_track_progress_bar);
                container.channelDisplayAdWidget = (ChannelDisplayAdWidget)viewgroup.findViewById(R.id.fragment_radio_track_channel_da);
                container.isParentsElementsInit.set(true);
            }
            if (container.playerControl != null)
            {
                container.playerControl.clearAnimation();
                ((Activity)container.getContext()).runOnUiThread(new Runnable() {

                    public final void run()
                    {
                        // place the seek bar just above the track progress bar
                        RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams)container.seekBarContainer.getLayoutParams();
                        // For example, if ScreenUtil.toPx(10F) returns 30 and the progress bar is
                        // 12 px high, the bottom margin is 30 + 6 = 36 px.
                        layoutparams.bottomMargin = ScreenUtil.toPx(10F) + container.progressBar.getHeight() / 2;
                        container.seekBarContainer.setLayoutParams(layoutparams);
                        // Starts transparent. fullScreenRunnable fades it to 1 and
                        // normalScreenRunnable fades it back to 0.
                        container.seekBarContainer.setAlpha(0.0F);
                    }

                });
            }
        }

    }
}
