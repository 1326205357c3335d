/*
 * Plays a video ad in a ManVideoPlayer view and answers its receive codes with ad feedback and
 * events that return control to radio playback. play reads app_id and window_id from the ad's
 * mezzo map, builds a new player in the container and calls showAd; the player then reports back
 * through onManPlayerReceive. Code 0 starts a progress runnable that adds 700 to a counter on each
 * run, and that counter is the position reported when the ad is skipped. Every nonzero code posts
 * a VideoAdEvent, and also a RequestPlayEvent when a play context is held, on the default
 * EventBus; stopUpdate resets the counter to 0.
 */
package com.valrelor.beat.helpers.video;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.RelativeLayout;

import com.valrelor.beat.Events;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.services.impl.context.RadioPlayContext;
import com.valrelor.beat.utils.NullSafeMap;
import com.dorretec.android.view.ManVideoPlayer;
import com.dorretec.android.view.ManVideoPlayerErrorListener;
import com.dorretec.android.view.ManVideoPlayerListener;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicInteger;

public final class MezzoMediaVideoAdHelper extends AbstractVideoAdHelper implements ManVideoPlayerErrorListener, ManVideoPlayerListener {
    private Context context;
    ManVideoPlayer manVideoPlayer;
    private RelativeLayout adContainer;
    /**
     * The constructor does not take this; play uses its current value as the player's layout
     * height.
     */
    public int videoHeight;
    /**
     * Counter that starts at 0, grows by 700 on each progress run and is reset by stopUpdate;
     * after three runs it holds 2100.
     */
    AtomicInteger currentPassedMilli;
    private Runnable progressUpdateRunnable;

    public MezzoMediaVideoAdHelper(Context context, RelativeLayout adContainer, OnPlayingListener onPlayingListener) {
        // The listener argument is forwarded to the base class.
        super(onPlayingListener);
        this.currentPassedMilli = new AtomicInteger();
        final MezzoMediaVideoAdHelper helper = this;
        this.progressUpdateRunnable = new Runnable() {
            @Override
            public final void run() {
                if (helper.manVideoPlayer != null) {
                    // whilePlaying gets the value from before the increment, with a duration of 0
                    // because none is read here, so successive runs report 0, 700 and 1400.
                    helper.whilePlaying(helper.currentPassedMilli.get(), 0L);
                    helper.currentPassedMilli.set(helper.currentPassedMilli.get() + 700);
                }
            }
        };
        this.context = context;
        this.adContainer = adContainer;
    }

    @Override
    public void play(String radioSessionId, RadioPlayContext radioPlayContext, RadioAd ad) {
        super.play(radioSessionId, radioPlayContext, ad);
        adContainer.removeAllViews();
        // Both ids are looked up by key in the ad's mezzo map, wrapped in a NullSafeMap.
        NullSafeMap<String, Object> mezzoParams = new NullSafeMap<String, Object>(ad.getMezzo());
        String appId = mezzoParams.getAsString("app_id");
        String windowId = mezzoParams.getAsString("window_id");
        this.manVideoPlayer = null;
        adContainer.removeAllViews();
        // The new player replaces any earlier one; this helper is registered as both its error
        // listener and its receive listener below.
        this.manVideoPlayer = new ManVideoPlayer(context);
        adContainer.addView(this.manVideoPlayer, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, videoHeight));
        this.manVideoPlayer.setGravity(15);
        this.manVideoPlayer.setManVideoPlayerErrorListner(this);
        this.manVideoPlayer.setManVideoPlayerListner(this);
        ManVideoPlayer player = this.manVideoPlayer;
        // both ids are required; otherwise the player's listener is told about the failure (-400)
        if (appId != null && appId.length() > 0 && windowId != null && windowId.length() > 0) {
            player.mWindowID = windowId;
            player.mAppID = appId;
        } else if (player.mManPlayerListner != null) {
            // This helper is the registered listener, so -400 arrives in onManPlayerReceive, where
            // the nonzero branch posts the return-to-radio events.
            player.mManPlayerListner.onManPlayerReceive(-400);
            return;
        }
        this.manVideoPlayer.setVideoMode(1);
        this.manVideoPlayer.showAd();
    }

    @Override
    public void stop() {
        // The base stop is told only whether a player exists.
        stop(this.manVideoPlayer != null);
        if (this.manVideoPlayer != null) {
            if (this.manVideoPlayer.mMediaPlayer != null) {
                this.manVideoPlayer.selfDestoryPlayer();
            }
            if (this.manVideoPlayer.mMediaPlayer != null) {
                this.manVideoPlayer.selfDestoryPlayer();
            }
        }
    }

    @Override
    public final void onManPlayerReceive(int receiveCode) {
        // Codes are ignored when no player exists; code 0 is logged as a successful load and
        // counts as exposure.
        if (this.manVideoPlayer != null) {
            if (receiveCode == 0) {
                Log.w("beat.radio.ad.mezzo", "man player load success");
                sendAdFeedback("expose");
                this.startUpdate((Activity) context, this.progressUpdateRunnable);
            } else {
                switch (receiveCode) {
                    case 1:
                        sendAdFeedback("whole_play");
                        break;
                    case 2:
                        // The skip is reported at the counter's value, so a skip after three
                        // progress runs reports 2100.
                        feedbackForAdSkip(this.mRadioSessionId, this.mAd.getId(), this.mAd.getGroupId(), this.currentPassedMilli.get(), null);
                        break;
                    case 3:
                        sendAdFeedback("click");
                        break;
                    default:
                        break;
                }
                // Codes 1, 2 and 3 send whole_play, skip and click feedback, but every nonzero
                // code, including -400 and unknown ones, posts this event.
                EventBus.getDefault().post(new Events.VideoAdEvent(mRadioSessionId, mRadioPlayContext, null, 1));
                if (this.mRadioPlayContext != null) {
                    EventBus.getDefault().post(new Events.RequestPlayEvent(this.mRadioPlayContext));
                }
            }
        }
    }

    private void sendAdFeedback(String options) {
        // Feedback is silently dropped when no ad has been stored yet.
        if (this.mAd != null) {
            this.feedbackForAd(this.mAd.getId(), this.mAd.getGroupId(), options, this.mRadioSessionId);
        }
    }

    @Override
    protected final void stopUpdate() {
        super.stopUpdate();
        // The counter is reset after the base stop so the next ad's progress starts from 0.
        this.currentPassedMilli.set(0);
    }

    @Override
    public void recoverRadioPlayWithFlag(boolean nextAd) {
        // The nextAd flag is ignored here: every recovery marks the skip log as sent and then
        // stops the player.
        isSentSkipLog.set(true);
        stop();
    }
}
