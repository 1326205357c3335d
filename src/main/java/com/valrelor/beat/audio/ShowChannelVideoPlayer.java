/*
 * Plays one show-channel video through a single shared MediaPlayer subclass and reports viewing
 * feedback for it. VideoUriPlayTask resolves the video URL off the main thread, then sets the data
 * source and prepares the player. onPrepared applies any pending seek, sends the "call" log and
 * starts playback if start() was already requested. While playing, progressBarUpdateRunnable ticks
 * once a second to refresh the seek bar, count played seconds and try the "play" log, and pause()
 * hands the counted seconds to PlayerServiceHelper. Load failures and player errors both reach the
 * listener as completion.
 */
package com.valrelor.beat.audio;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.api.model.BeatVButton;
import com.valrelor.beat.api.services.LogService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.helpers.PlayerServiceHelper;
import com.valrelor.beat.provider.resolvers.UserResolver;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton video player for show channel videos
 */
public final class ShowChannelVideoPlayer extends MediaPlayer {

    // Instance for playing video
    private static ShowChannelVideoPlayer instance;
    // Pending state until prepared
    String authToken;
    /**
     * Set by start() before preparation finishes so that onPrepared starts playback; a later
     * pause() or stop() clears it, so a withdrawn request is not replayed.
     */
    boolean startWhenPrepared;
    // Playing video info
    public int channelId;
    public List<BeatVButton> buttons;
    String videoId;
    int seekWhenPrepared;
    // UI callback
    public UiCallback uiCallback;
    private int videoWidth = -1;
    private int videoHeight = -1;
    // Player status
    boolean isPrepared;
    /**
     * Each flag stops its feedback type from being sent twice, and showChannelFeedback also needs
     * call before impression and both before play.
     */
    AtomicBoolean isCallLogSend = new AtomicBoolean(false);
    AtomicBoolean isImpressionLogSend = new AtomicBoolean(false);
    AtomicBoolean isPlayLogSend = new AtomicBoolean(false);
    /**
     * Reschedules itself every 1000 ms only while isPlaying() is true, so after a pause or stop
     * the chain ends on its next tick without having to be removed.
     */
    Runnable progressBarUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                if (uiCallback != null) {
                    uiCallback.updateSeekBar(ShowChannelVideoPlayer.this);
                }

                accPlayedTime += 1; // advanced 1 sec
                showChannelFeedback("play", videoId, accPlayedTime);
                handler.postDelayed(progressBarUpdateRunnable, 1000);
            }
        }
    };
    // Handler for updating progress bar
    Handler handler = new Handler();
    /**
     * Seconds counted by the ticks since the last pause; each tick adds 1 on the assumption that
     * it ran one second after the previous one.
     */
    int accPlayedTime = 0;
    private int userId;
    IMediaPlayer.Listener listener;
    private LogService logService;

    /**
     * Returns the shared player instance
     *
     * @return ShowChannelVideoPlayer instance
     */
    public static synchronized ShowChannelVideoPlayer getInstance() {
        if (instance == null) {
            instance = new ShowChannelVideoPlayer();
        }

        return instance;
    }

    /**
     * Parses the current user's id with Integer.parseInt, so the first getInstance() call needs a
     * current user whose id is numeric.
     */
    private ShowChannelVideoPlayer() {
        userId = Integer.parseInt(UserResolver.i(BeatApp.getInstance()).getCurrentUser().getUserId());
        logService = new LogService(BeatApp.getInstance());

        setScreenOnWhilePlaying(true);
        setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (listener != null) { listener.onPrepared(); }

                isPrepared = true;
                // A seek position of 0 means no seek, since a freshly prepared player already
                // starts at 0.
                if (seekWhenPrepared != 0) {
                    mp.seekTo(seekWhenPrepared);
                }

                // Logged after the seek so the reported position is where playback will begin.
                showChannelFeedback("call", videoId, mp.getCurrentPosition());

                if (startWhenPrepared) {
                    mp.start();
                }
            }
        });

        setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Errors are reported as completion so the listener moves on. Returning true keeps
                // MediaPlayer from also calling its OnCompletionListener.
                if (listener != null) { listener.onCompletion(); }
                return true;
            }
        });

        setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                videoWidth = width;
                videoHeight = height;
                if (uiCallback != null && mp != null) {
                    uiCallback.onVideoSizeChanged(videoWidth, videoHeight);
                }
            }
        });
    }

    @Override
    public int getDuration() {
        // Duration is unavailable until prepared
        return isPrepared ? super.getDuration() : -1;
    }

    /**
     * Before preparation this only records the request. Once prepared it starts, notifies the UI
     * and listener, sends "impression" (ignored unless "call" was sent) and starts the tick chain.
     */
    @Override
    public void start() throws IllegalStateException {
        if (isPrepared) {
            super.start();
            if (uiCallback != null) {
                uiCallback.onPlayStarted(ShowChannelVideoPlayer.this);
            }
            if (listener != null) {
                listener.onFirstSound(null);
            }
            showChannelFeedback("impression", videoId, getCurrentPosition());
            // Removing any queued tick first keeps a single chain running, so repeated start()
            // calls don't count each second twice.
            handler.removeCallbacks(progressBarUpdateRunnable);
            handler.postDelayed(progressBarUpdateRunnable, 1000);
            startWhenPrepared = false;
        } else {
            startWhenPrepared = true;
        }
    }

    @Override
    public void stop() throws IllegalStateException {
        super.stop();
        // With isPrepared cleared, later start() and pause() calls only touch startWhenPrepared,
        // and getDuration() returns -1 until the player is prepared again.
        isPrepared = false;
        startWhenPrepared = false;
    }

    @Override
    public void pause() throws IllegalStateException {
        if (isPrepared) {
            super.pause();
            // Played time is flushed only in the prepared branch; an unprepared pause just cancels
            // a pending start.
            PlayerServiceHelper.accPlayedTime(accPlayedTime);
            accPlayedTime = 0;

            if (uiCallback != null) {
                uiCallback.onPlayPaused();
            }
        } else {
            startWhenPrepared = false;
        }
    }

    @Override
    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }

    // Callback for Updating UI
    public interface UiCallback {
        void onVideoSizeChanged(int videoWidth, int videoHeight);

        void onPlayStarted(MediaPlayer player);

        void updateSeekBar(MediaPlayer player);

        void onPlayPaused();

        void onPlayFinished();
    }

    /**
     * Resolves one redirect of the given video URL in the background, then loads the result into
     * the shared instance on the main thread. Load failures and cancellation both end in
     * listener.onCompletion().
     */
    final class VideoUriPlayTask extends AsyncTask<Uri, Void, Uri> {
        VideoUriPlayTask() {}

        @Override
        protected void onPostExecute(Uri uri) {
            try {
                instance.setDataSource(uri.toString());
                instance.prepare();
                // The completion listener is attached only after prepare() succeeds; a load that
                // throws reports completion from the catch blocks instead.
                instance.setOnCompletionListener(new OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (listener != null) { listener.onCompletion(); }
                    }
                });
            } catch (IOException e) {
                Log.e("beat.video.player", "IOException => setDataSource(" + uri.toString() + ")");
                Log.e("beat.video.player", e.getStackTrace().toString());
                if (listener != null) { listener.onCompletion(); }
            } catch (IllegalStateException e) {
                Log.e("beat.video.player", "IllegalStateException => setDataSource(" + uri.toString() + ")");
                Log.e("beat.video.player", e.getStackTrace().toString());
                if (listener != null) { listener.onCompletion(); }
            }
        }

        @Override
        protected Uri doInBackground(Uri... params) {
            Uri result = params[0];
            HttpURLConnection cncn = null;
            try {
                URL url = new URL(result.toString());
                cncn = (HttpURLConnection) url.openConnection();
                // Redirects are not followed, so a 302 response's Location value can be read and
                // handed to MediaPlayer directly.
                cncn.setInstanceFollowRedirects(false);
                result = Uri.parse(cncn.getHeaderField("Location"));
            } catch (MalformedURLException e) {
                result = params[0];
            } catch (IOException e) {
                result = params[0];
            } catch (NullPointerException e) {
                result = params[0];
                // Cancelling here skips onPostExecute, so onCancelled reports completion instead
                // of trying to play.
                cancel(true);
            } finally {
                if (cncn != null) {
                    cncn.disconnect();
                }
            }
            return result;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (listener != null) { listener.onCompletion(); }
        }
    }

    /**
     * Sends one feedback event of the given type and skips every event while channelId is -1.
     * videoId is parsed as an int, so it must be numeric whenever an event is sent.
     */
    void showChannelFeedback(String type, String videoId, int skipPosition) {
        if (-1 == channelId) return;

        // A play event is sent only once the position has reached 5000 ms.
        if ("play".equals(type) && (getCurrentPosition() < 5000 || isPlayLogSend.get())) {
            return;
        }

        if ("call".equals(type)) {
            if (isCallLogSend.get()) return;
            isCallLogSend.set(true);
        } else if ("impression".equals(type)) {
            if (!isCallLogSend.get() || isImpressionLogSend.get()) return;
            isImpressionLogSend.set(true);
        } else if ("play".equals(type)) {
            if (!isCallLogSend.get() || !isImpressionLogSend.get() || getCurrentPosition() < 5000 || isPlayLogSend.get()) {
                return;
            }
            isPlayLogSend.set(true);
        } else if ("show_channel_exit".equals(type)) {
            // Exit counts as a view when it falls within the last second, otherwise as a skip.
            // Example: with duration 60000, position 59500 gives 59000 < 59500, a view, while
            // position 30000 gives a skip.
            type = (getDuration() - 1000 < getCurrentPosition()) ? "view" : "skip";
        }

        // The request's result is ignored; a failed send is not retried.
        BeatApp.getInstance().then(logService.sendShowChannelVideoFeedback(type, Integer.parseInt(videoId), channelId, userId, skipPosition), new CompleteCallback() {
            @Override
            protected void onSuccess(Object o) {}
        });
    }
}
