/*
 * Plays one video at a time in a MediaPlayer that draws into the inflated SurfaceView, and logs
 * how long it played. Call setVideoIdAndUrl before playOrResume, which either resumes a paused
 * player or resets it (or rebuilds it after a release) and prepares videoUrl asynchronously. When
 * preparation finishes, the player seeks to the position BeatApp stored for this id, starts, and
 * begins the one-second ticker that tracks position. pause, stop and completion write the position
 * back to BeatApp and pass startCase and playedMilliSeconds to sendBeatVPlayLog.
 */
package com.valrelor.beat.home.beatv;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.api.services.LogService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.utils.ScreenUtil;

import de.greenrobot.event.EventBus;

import java.io.IOException;

public class BeatVVideoView extends RelativeLayout {
    /**
     * Compared with BeatApp's beatVLastId in onPrepared to decide whether playback resumes from
     * the stored position.
     */
    int beatVId = -1;
    private MediaPlayer mediaPlayer;
    /**
     * Set in stop's finally block; a released player cannot be reset, so playOrResume then builds
     * a new one.
     */
    private boolean isReleased = false;
    /**
     * The listener instances are kept in fields so recreateMediaPlayer can attach the same ones to
     * a new player.
     */
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private String videoUrl = "";

    SurfaceView videoSurface;

    /**
     * Blocks a second prepareAsync while one is running; cleared in onPrepared or when
     * setDataSource throws IOException.
     */
    boolean isPreparing = false;
    boolean isPaused = false;
    /**
     * Refreshed on every tick, so it may lag the real position by up to a second; pause and
     * stop(false) store it in BeatApp.
     */
    private int savedLastPosition = 0;

    /**
     * Baseline for playedMilliSeconds; set to the seek target in onPrepared and to the current
     * position on resume.
     */
    int startPosition = 0;
    /**
     * Must be "play" or "resume" before sendBeatVPlayLog will send anything.
     */
    String startCase = "";
    private String finishCase = "";
    private int playedMilliSeconds = 0;

    OnVideoViewEventListener onVideoViewEventListener;

    public interface OnVideoViewEventListener {
        void onVideoStart(MediaPlayer mediaPlayer);
        void onVideoComplete(MediaPlayer mp);
        void onVideoPlaying(int second);
        void onVideoError();
        void onVideoResume();
    }

    /**
     * This reposts itself every 1000 ms until removeCallbacks stops it on completion, pause, stop
     * or detach. The played time is measured from startPosition: a resume at 30000 ms with the player
     * now at 45000 ms gives 15000 ms.
     */
    Runnable videoTimeUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            int currentPosition = mediaPlayer.getCurrentPosition();

            if (onVideoViewEventListener != null) {
                // Integer division truncates, so 45999 ms is reported as second 45.
                onVideoViewEventListener.onVideoPlaying(currentPosition/1000);
            }

            savedLastPosition = currentPosition;
            playedMilliSeconds = currentPosition - startPosition;
            postDelayed(this, 1000);
        }
    };

    public BeatVVideoView(Context context) {
        super(context);
        initView(context);
    }

    public BeatVVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BeatVVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        View view = inflate(context, R.layout.view_beatv_video, this);
        videoSurface = (SurfaceView) view.findViewById(R.id.view_beatv_video_surface);

        // The view owns one player at a time. stop() releases it.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setScreenOnWhilePlaying(true);

        final BeatVVideoView view1 = this;
        // The display is attached whenever the surface is created or changes; if the surface goes
        // away during playback, stop(false) saves the position and releases the player.
        videoSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                view1.mediaPlayer.setDisplay(surfaceHolder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
                view1.mediaPlayer.setDisplay(surfaceHolder);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                if (view1.isPlaying()) {
                    view1.stop(false);
                }
            }
        });

        mediaPlayer.setOnPreparedListener(onPreparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mediaPlayer) {
                final BeatApp beatApp = BeatApp.getInstance();
                int lastPosition;
                // Example: if the stored id matches this id and the stored position is 30000,
                // playback resumes at 30000; for any other id the shared position is cleared and
                // playback starts at 0.
                if (beatApp.beatVLastId == view1.beatVId) {
                    lastPosition = beatApp.beatVLastPosition;
                } else {
                    beatApp.beatVLastPosition = 0;
                    lastPosition = beatApp.beatVLastPosition;
                }

                view1.isPreparing = false;
                // Setting the baseline to the seek target means only time played in this session
                // is counted.
                view1.startPosition = lastPosition;

                if (lastPosition != 0) {
                    // 이어 듣기
                    mediaPlayer.seekTo(lastPosition);
                    // start must wait until the seek finishes, so it runs in the seek-complete
                    // callback rather than straight after seekTo.
                    mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                        @Override
                        public void onSeekComplete(MediaPlayer mp) {
                            view1.startCase = "resume";
                            mediaPlayer.start();

                            // Removing before posting keeps exactly one chain of the
                            // self-reposting ticker alive.
                            view1.removeCallbacks(videoTimeUpdateRunnable);
                            view1.post(videoTimeUpdateRunnable);

                            if (onVideoViewEventListener != null) {
                                onVideoViewEventListener.onVideoStart(mediaPlayer);
                            }
                        }
                    });
                } else {
                    view1.startCase = "play";
                    // 이어듣기 아니고 바로 재생
                    mediaPlayer.start();

                    view1.removeCallbacks(videoTimeUpdateRunnable);
                    view1.post(videoTimeUpdateRunnable);

                    if (onVideoViewEventListener != null) {
                        onVideoViewEventListener.onVideoStart(mediaPlayer);
                    }
                }
            }
        });

        mediaPlayer.setOnVideoSizeChangedListener(onVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                int statusBarHeight = ScreenUtil.getStatusBarHeight(getContext());
                // The status bar height is taken off the reported video height before the target
                // size is computed; a null size leaves the surface layout unchanged.
                height = height - statusBarHeight;
                if (mp != null) {
                    Point videoSize = ScreenUtil.getBeatVVideoSize(width, height, true);
                    if (videoSize == null) {
                        return;
                    }
                    RelativeLayout.LayoutParams lp = (LayoutParams) view1.videoSurface.getLayoutParams();
                    lp.width = videoSize.x;
                    lp.height = videoSize.y;
                    view1.videoSurface.setLayoutParams(lp);
                }
            }
        });

        mediaPlayer.setOnErrorListener(onErrorListener = new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
               // Under MediaPlayer's contract, returning false makes the player also call the
               // completion listener, which clears the stored position and logs a complete finish;
               // returning true for other errors stops that from happening.
               if (-38 == what) {
                   // CurrentPosition 값을 가져오는 과정에서 Video String에 따른
                   // Call State 를 확인할 수 없는 경우인 듯함
                   return false;
               } else if (onVideoViewEventListener != null) {
                   onVideoViewEventListener.onVideoError();
               }

               return true;
            }
        });

        mediaPlayer.setOnCompletionListener(onCompletionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                view1.removeCallbacks(videoTimeUpdateRunnable);

                BeatApp beatApp = BeatApp.getInstance();
                // Clearing the stored position makes the next play of this id start from the
                // beginning.
                beatApp.setBeatVLastPosition(view1.beatVId, 0);

                if (onVideoViewEventListener != null) {
                    onVideoViewEventListener.onVideoComplete(mp);
                }

                // Log
                view1.sendBeatVPlayLog("FINISH_STATE_COMPLETE");
            }
        });

        // Empty startCase and zero played time mean sendBeatVPlayLog sends nothing until playback
        // has actually started.
        startCase = "";
        finishCase = "";
        startPosition = 0;
        savedLastPosition = 0;
        playedMilliSeconds = 0;
    }

    /**
     * Used only after stop has released the old player; it reattaches the saved listeners.
     */
    private void recreateMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setScreenOnWhilePlaying(true);
        mediaPlayer.setOnPreparedListener(onPreparedListener);
        mediaPlayer.setOnVideoSizeChangedListener(onVideoSizeChangedListener);
        mediaPlayer.setOnErrorListener(onErrorListener);
        mediaPlayer.setOnCompletionListener(onCompletionListener);
        // If the surface is not ready yet, surfaceCreated attaches the display later.
        if (videoSurface.getHolder().getSurface().isValid()) {
            mediaPlayer.setDisplay(videoSurface.getHolder());
        }
        isReleased = false;
    }

    public void setVideoIdAndUrl(int videoId, String videoUrl) {
        this.beatVId = videoId;
        this.videoUrl = videoUrl;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(videoTimeUpdateRunnable);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Posted on the default EventBus every time the view is attached.
        EventBus.getDefault().post(new Events.PlayHeadHideEvent(true));
    }

    public void playOrResume() {
        // stop leaves the view invisible, so playing again must show it first.
        if (BeatVVideoView.this.getVisibility() != View.VISIBLE) {
            BeatVVideoView.this.setVisibility(View.VISIBLE);
        }

        if (isPaused) {
            isPaused = false;
            try {
                mediaPlayer.start();

                // Resuming resets the baseline, so the next log counts only time played after this
                // resume.
                startPosition = mediaPlayer.getCurrentPosition();
                startCase = "resume";

                removeCallbacks(videoTimeUpdateRunnable);
                post(videoTimeUpdateRunnable);

                if (onVideoViewEventListener != null) {
                    onVideoViewEventListener.onVideoResume();
                }
            } catch (IllegalStateException e) {
                Log.e("BeatVVideoView", e.toString() + " @ mediaPlayer.start()");
            }
        } else {
            try {
                if (!isPreparing) {
                    isPreparing = true;
                    // A released player cannot be reset, so a new one is created; otherwise reset
                    // returns the player to the idle state that setDataSource needs.
                    if (isReleased) {
                        recreateMediaPlayer();
                    } else {
                        mediaPlayer.reset();
                    }
                    mediaPlayer.setDataSource(videoUrl);
                    mediaPlayer.prepareAsync();
                }
            } catch (IOException e) {
                // Only setDataSource's IOException lands here; stop(true) clears the stored
                // position and releases the player, and errors during preparation go to the error
                // listener instead.
                isPreparing = false;
                stop(true);

                if (onVideoViewEventListener != null) {
                    onVideoViewEventListener.onVideoError();
                }
            }
        }
    }

    public void pause() {
        // Marks the next playOrResume as a resume rather than a fresh prepare.
        isPaused = true;

        BeatApp beatApp = BeatApp.getInstance();
        beatApp.setBeatVLastPosition(beatVId, savedLastPosition);

        try {
            mediaPlayer.pause();
        } catch (IllegalStateException e) {
            Log.e("BeatVVideoView", e.toString() + " cased @ BeatVVideoView#pause()");
        }
        removeCallbacks(videoTimeUpdateRunnable);

        // Log
        sendBeatVPlayLog("FINISH_STATE_PAUSE");
    }

    /**
     * Reports false when the player throws IllegalStateException, for example after it has been
     * released.
     */
    public boolean isPlaying() {
        boolean isPlaying = false;

        try {
            isPlaying = mediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
        }

        return isPlaying;
    }

    /**
     * stop(true) clears the stored position so the video restarts next time; stop(false) keeps the
     * last ticked position.
     */
    public void stop(boolean isCaseOfError) {
        isPaused = false;

        BeatApp beatApp = BeatApp.getInstance();
        if (isCaseOfError) {
            // CaseOfError
            beatApp.setBeatVLastPosition(beatVId, 0);
        } else {
            beatApp.setBeatVLastPosition(beatVId, savedLastPosition);
        }

        try {
            mediaPlayer.stop();
        } catch (IllegalStateException e) {
            // mediaPlayer.stop 이후 VideoView 를 떠났다 다시 들어온뒤 다시 stop 이 호출되는 경우(?)에 대한 문제인듯함
            Log.e("BeatVVideoView", e.toString());
            e.printStackTrace();
        } finally {
            // The release happens in finally, so the player is released and flagged even when stop
            // throws.
            mediaPlayer.release();
            isReleased = true;
        }

        BeatVVideoView.this.setVisibility(View.INVISIBLE);
        removeCallbacks(videoTimeUpdateRunnable);

        // Log
        sendBeatVPlayLog("FINISH_STATE_STOP");
    }

    public void setOnVideoViewEventListener(OnVideoViewEventListener onVideoViewEventListener) {
        this.onVideoViewEventListener = onVideoViewEventListener;
    }

    /**
     * Throws on an empty or unknown finishState; returns without sending when startCase is empty
     * or no time has played; otherwise it sends whole seconds, so 15500 ms is logged as 15.
     */
    final void sendBeatVPlayLog(String finishState) {
        if (TextUtils.isEmpty(finishState)) {
            throw new IllegalStateException("finishState can't not be null or empty");
        }

        if (TextUtils.isEmpty(startCase)) {
            Log.e("BeatVVideoView", "StartCase not set. StartCase must be 'play' or 'resume'");
            return;
        }

        if ("FINISH_STATE_PAUSE".equals(finishState)) {
            finishCase = "pause";
        } else if ("FINISH_STATE_STOP".equals(finishState)) {
            finishCase = "stop";
        } else if ("FINISH_STATE_COMPLETE".equals(finishState)) {
            finishCase = "whole";
        } else {
            throw new IllegalStateException("Passed finishState is wrong state.");
        }

        if (playedMilliSeconds <= 0) {
            // Negative MilliSeconds is not allowed
            Log.e("BeatVVideoView", "PlayedMilliSeconds is zero or negative. :: " + playedMilliSeconds);
            return;
        }

        // then passes the LogService result to the callback; success is ignored and errors go to
        // the base onError.
        BeatApp.getInstance().then(
                new LogService(getContext()).sendBeatVPlayLog(beatVId, playedMilliSeconds / 1000, startCase, finishCase), new CompleteCallback<Boolean>() {
                    @Override
                    protected void onSuccess(Boolean result) {}

                    @Override
                    protected void onError(Throwable t) {
                        super.onError(t);
                    }
                });
        // Zeroing stops a second send of the same time; for example, stop after pause finds 0 ms
        // and skips the log.
        playedMilliSeconds = 0;
    }
}
