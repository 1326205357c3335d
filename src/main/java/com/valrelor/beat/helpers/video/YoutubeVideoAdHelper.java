/*
 * Plays a YouTube video ad in a YouTubePlayerSupportFragment and returns control to radio when the
 * ad ends, fails or cannot start. play() starts initializing the fragment with the API key. On
 * success the player is made chromeless, state and playback listeners are attached and the video
 * is loaded. The listeners send expose and whole_play feedback, start the progress runnables and
 * use adRetries to reload a video that stops early. stop() releases the player and sets it to
 * null, which the runnables and resume() check before using it. If initialization fails with a
 * service problem while an activity is on screen, a dialog is shown; otherwise an error toast
 * appears and radio is recovered.
 */
package com.valrelor.beat.helpers.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.services.impl.context.RadioPlayContext;
import com.valrelor.beat.utils.ScreenObserver;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.google.android.youtube.player.internal.m;
import com.google.android.youtube.player.internal.z;

public final class YoutubeVideoAdHelper extends AbstractVideoAdHelper {
    Context context;

    private YouTubePlayerSupportFragment fragment;
    YouTubePlayer player;

    /**
     * Reload budget for early stops; it stays 0 until the first onVideoStarted after each
     * initialization sets it to 3.
     */
    int adRetries;

    public YoutubeVideoAdHelper(Context context, int adContainerId, FragmentManager fm, OnPlayingListener playingListener) {
        super(playingListener);
        this.context = context;
        // A new fragment is created and added into R.id.youtube_ad_panel for each helper.
        this.fragment = YouTubePlayerSupportFragment.newInstance();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.youtube_ad_panel, fragment).commit();
    }

    /**
     * Reads position and duration in milliseconds and passes them to whilePlaying; any exception
     * from the player is swallowed, so one failed read skips only that update.
     */
    protected final Runnable progressUpdateRunnable = new Runnable() {
        public final void run() {
            try {
                if (player != null) {
                    int pos = player.getCurrentTimeMillis();
                    int dur = player.getDurationMillis();
                    whilePlaying(pos, dur);
                }
            } catch (Exception e) {
                // ignore
            }
        }
    };

    /**
     * Same reads as progressUpdateRunnable, but the values go to whilePlayingBySecond, and this
     * runnable is started through startUpdateBySecond.
     */
    protected final Runnable progressUpdateBySecondRunnable = new Runnable() {
        public final void run() {
            try {
                if (player != null) {
                    int pos = player.getCurrentTimeMillis();
                    int dur = player.getDurationMillis();
                    whilePlayingBySecond(pos, dur);
                }
            } catch (Exception e) {
                // ignore
            }
        }
    };

    @Override
    public final void play(final String radioSessionId, RadioPlayContext radioPlayContext, final RadioAd song) {
        super.play(radioSessionId, radioPlayContext, song);

        String apiKey = context.getString(R.string.YOUTUBE_API_KEY);
        final String videoAdId = song.getVideoAdId();
        YouTubePlayer.OnInitializedListener initializedListener = new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer youTubePlayer, boolean b) {
                // Kept in a field so that stop(), resume() and both runnables can reach the
                // player.
                player = youTubePlayer;
                player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);

                // Lets the player handle audio focus itself while the ad plays.
                player.setManageAudioFocus(true);

                // isExposed and adRetries are reset on each successful initialization, so a new
                // player starts with no retry budget.
                isExposed.set(false);
                adRetries = 0;
                player.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
                    @Override
                    public void onLoaded(final String s) {
                        // The placeholder is hidden as soon as the video has loaded, before it
                        // starts.
                        placeHolderView.setVisibility(View.INVISIBLE);
                    }
                    @Override
                    public void onVideoStarted() {
                        if (mAd != null) {
                            feedbackForAd(mAd.getId(), mAd.getGroupId(), "expose", mRadioSessionId);
                        }
                        // The first start of an ad fills the retry budget. From 3, early stops reload twice
                        // (3→2, 2→1), and the third (1→0) recovers radio.
                        if (adRetries == 0) {
                            adRetries = 3;
                        }
                        // Both casts require context to be an Activity; any other Context throws
                        // ClassCastException here.
                        startUpdate((Activity) context, progressUpdateRunnable);
                        startUpdateBySecond((Activity) context, progressUpdateBySecondRunnable);
                    }
                    @Override
                    public void onVideoEnded() {
                        if (mAd != null) {
                            feedbackForAd(mAd.getId(), mAd.getGroupId(), "whole_play", mRadioSessionId);
                        }
                        recoverRadioPlayWithFlag(false);
                    }
                    @Override
                    public void onError(YouTubePlayer.ErrorReason reason) {
                        // An error ends the ad with flag true, like a failed start, while
                        // onVideoEnded uses false.
                        recoverRadioPlayWithFlag(true);
                    }
                });
                player.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
                    @Override
                    public void onPaused() {
                        pause();
                    }
                    @Override
                    public void onStopped() {
                        if (videoAdId != null) {
                            // A stop within 100 ms of the end is a normal finish left to
                            // onVideoEnded. With duration 30000 and position 29950 the gap is 50,
                            // so nothing happens; with position 12000 the gap is 18000 and the
                            // retry branch runs.
                            if (player.getDurationMillis() - player.getCurrentTimeMillis() < 100) {
                                // OK
                            } else {
                                // A stop before any onVideoStarted finds adRetries at 0, so the
                                // decrement gives -1; neither this test nor the next holds, and
                                // radio play is terminated.
                                if (--adRetries > 0 && !TextUtils.isEmpty(videoAdId)) {
                                    Log.w("beat.radio.ad.youtube", "비정상 재생으로 판단하고 재시도함 --> 남은 재시도: " + adRetries);

                                    player.loadVideo(videoAdId);
                                } else if (adRetries == 0 || TextUtils.isEmpty(videoAdId)) {
                                    recoverRadioPlayWithFlag(true);
                                } else {
                                    terminateRadioPlay();
                                }
                            }
                        }
                    }
                    @Override
                    public void onBuffering(boolean b) {
                    }
                    @Override
                    public void onSeekTo(int i) {
                    }
                });

                // An empty ad id loads nothing.
                if(!TextUtils.isEmpty(videoAdId)) {
                    player.loadVideo(videoAdId);
                }
            }

            @Override
            public void onInitializationFailure(YouTubeInitializationResult result) {
                Log.w("beat.radio.ad.youtube", "onInitializationFailure(" + result.toString() + ")");

                Activity recentActivity = ScreenObserver.getRecentShownActivity();

                // Only these three service results lead to a dialog; every other result goes to
                // the toast branch.
                boolean retry = false;
                switch (result) {
                    case SERVICE_MISSING:
                    case SERVICE_VERSION_UPDATE_REQUIRED:
                    case SERVICE_DISABLED:
                        retry = true;
                        break;
                }

                if(retry && recentActivity != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(recentActivity);
                    // Cancelling the dialog ends radio play instead of recovering it.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            terminateRadioPlay();
                        }
                    });
                    Intent intent = null;
                    // SERVICE_DISABLED gets one intent and the other two share another; the chosen
                    // intent goes to the positive button's listener.
                    switch (result) {
                        case SERVICE_DISABLED:
                            intent = z.a(z.a(recentActivity));
                            break;
                        case SERVICE_MISSING:
                        case SERVICE_VERSION_UPDATE_REQUIRED:
                            intent = z.b(z.a(recentActivity));
                            break;
                    }

                    Dialog dialog;
                    DialogInterface.OnClickListener onClickListener = new YouTubeInitializationResult.a_2(recentActivity, intent, 241);
                    m strings = new m(recentActivity);
                    // Each result gets its own title, message and button; the default branch is
                    // never reached, because retry is true only for these three cases.
                    switch (result) {
                        case SERVICE_DISABLED:
                            dialog = builder.setTitle(strings.e).setMessage(strings.f).setPositiveButton(strings.g, onClickListener).create();
                            break;
                        case SERVICE_MISSING:
                            dialog = builder.setTitle(strings.b).setMessage(strings.c).setPositiveButton(strings.d, onClickListener).create();
                            break;
                        case SERVICE_VERSION_UPDATE_REQUIRED:
                            dialog = builder.setTitle(strings.h).setMessage(strings.i).setPositiveButton(strings.j, onClickListener).create();
                            break;
                        default:
                            throw new IllegalArgumentException(
                                    "Unexpected errorReason: " + result.name());
                    }
                    dialog.show();
                } else {
                    // With no visible activity, or for a non-service result, the error is shown as
                    // a toast and radio is recovered with flag true.
                    BeatToastDialog.showError(BeatApp.getInstance().getResources().getString(R.string.error_player, result.toString()));
                    recoverRadioPlayWithFlag(true);
                }
            }
        };
        // The key check runs after super.play() and after the listener is built, so an empty key
        // throws only after the base play has run.
        if (TextUtils.isEmpty(apiKey)) {
            throw new IllegalArgumentException("Developer key cannot be null or empty");
        }
        fragment.d = apiKey;
        fragment.e = initializedListener;
        fragment.a();
    }

    @Override
    public final void stop() {
        // The skip flag passed on is whether the video is still playing. A player that never
        // started (YouTube missing) ends the ad too.
        stop(player != null && player.isPlaying());
    }

    @Override
    public final void stop(boolean isSkip) {
        // The base stop runs first; release errors are printed and ignored, and finally clears
        // player even when release throws, so later calls see null.
        super.stop(isSkip);

        try {
            if (player != null) {
                player.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            player = null;
        }
    }

    @Override
    public final void resume() {
        // Restarts only a player that exists and is not already playing; after stop() the player
        // is null and this does nothing.
        if (this.player != null && !this.player.isPlaying()) {
            this.player.play();
        }
    }
}
