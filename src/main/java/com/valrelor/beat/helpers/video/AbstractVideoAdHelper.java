/*
 * Base class for video ad playback that interrupts radio play. play resets the per-ad state, stops
 * the radio player through clearPlayContext and hides the play head. Subclasses start the 700 ms
 * and 990 ms timers and call whilePlaying and whilePlayingBySecond from their runnables; these
 * report progress to the optional listener and send "play" feedback once the position reaches 5
 * seconds. stop(boolean) ends the ad and may log a skip. recoverRadioPlayWithFlag then either
 * chains the next ad or resumes the radio. Most feedback is gated by isExposed, which only the
 * reply to an "expose" feedback sets. The static deserializer hooks at the end return their inputs
 * unchanged.
 */
package com.valrelor.beat.helpers.video;

import android.app.Activity;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.services.AdvertiseService;
import com.valrelor.beat.api.services.LogService;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.concurrent.CompleteCallable;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.helpers.ga.GAHelper;
import com.valrelor.beat.helpers.ga.GAValue;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.services.impl.context.RadioPlayContext;
import com.valrelor.beat.utils.BeatUtil;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.deser.BeanDeserializerBuilder;
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractVideoAdHelper {
    /**
     * Position in milliseconds at which whilePlaying sends the one "play" feedback for the current
     * ad.
     */
    private static final long EXPOSE_TIME_MILIS = 5 * 1000L;

    /**
     * Set through setPlaceHolderView; stop makes it visible without a null check, so it must be
     * set before stop runs.
     */
    protected View placeHolderView;

    protected RadioPlayContext mRadioPlayContext;
    protected String mRadioSessionId;
    protected RadioAd mAd;

    private OnPlayingListener mOnPlayingListener;

    /**
     * Ensures the "play" feedback goes out at most once for each call to play, which resets it.
     */
    private AtomicBoolean isSentPlayLog = new AtomicBoolean(false);
    protected AtomicBoolean isSentSkipLog = new AtomicBoolean(false);
    /**
     * Becomes true only in the completion callback of an "expose" feedback. It lets later feedback
     * events through and allows onStop for radio_entrance ads.
     */
    protected AtomicBoolean isExposed = new AtomicBoolean(false);
    /**
     * Last position in milliseconds from whilePlaying. Logs send it as whole seconds by integer
     * division, for example 7450 becomes 7.
     */
    private long playtime;

    /**
     * The listener is optional: the no-argument constructor leaves it null, and every use checks
     * for null.
     */
    public AbstractVideoAdHelper(OnPlayingListener onPlayingListener) {
        this.mOnPlayingListener = onPlayingListener;
    }

    public AbstractVideoAdHelper() {}

    public final void setPlaceHolderView(ImageView placeHolderView) {
        this.placeHolderView = placeHolderView;
    }

    /**
     * Sets the global videoAdPlaying flag, which stop clears again.
     */
    public void play(String radioSessionId, RadioPlayContext radioPlayContext, RadioAd ad) {
        BeatApp.videoAdPlaying = true;
        this.mRadioSessionId = radioSessionId;
        this.mRadioPlayContext = radioPlayContext;
        this.mAd = ad;

        // Reset so flags left over from the previous ad do not suppress logs for this one.
        playtime = 0;
        isSentPlayLog.set(false);
        isSentSkipLog.set(false);
        isExposed.set(false);

        // Asks the player service to stop and clear the radio context; this happens whenever the
        // service connects, not necessarily before play returns.
        clearPlayContext();

        if (mOnPlayingListener != null) {
            mOnPlayingListener.onPrepare();
        }

        // EventBus
        EventBus.getDefault().post(new Events.PlayHeadHideEvent(true));
    }

    public void pause() {
        if (mOnPlayingListener != null) {
            mOnPlayingListener.onPausePlayer();
        }
    }

    public void resume() {}

    public void destroy() {}

    /**
     * The skip log is sent only for a violation, only while an ad is set and only once per ad. The
     * listener's onStop fires only for radio_entrance ads that were exposed.
     */
    protected void stop(final boolean isViolation) {
        BeatApp.videoAdPlaying = false;
        stopUpdate();

        // 썸네일을 보여준다.
        placeHolderView.setVisibility(View.VISIBLE);

        // skip 로그 발송
        if (isViolation && !isSentSkipLog.get() && mAd != null) {
            isSentSkipLog.set(true);
            sendLogVideoAdEvent("skip");
        }

        if (null != mAd && isExposed.get() && "radio_entrance".equals(mAd.getPlacement())) {
            if (mOnPlayingListener != null) {
                mOnPlayingListener.onStop();
            }
        }

        // EventBus
        EventBus.getDefault().post(new Events.PlayHeadShowEvent());
    }

    public abstract void stop();

    public final void onSkipBtnClicked(int remainingFreeHeartCount) {
        // Sends "/Ad/-1" as the label when no ad is set, with the remaining free heart count as
        // the event value.
        GAHelper.getInstance().sendEvent(GAHelper.getInstance().lastScreenName, GAValue.EVENT_CATEGORY.AD, "skip ad", "/Ad/" + (mAd == null ? "-1" : mAd.getId()), remainingFreeHeartCount, 0);
    }

    private void sendLogVideoAdEvent(final String action) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("seconds", ((int)playtime) / 1000);
        params.put("ad_video_id", mAd.getVideoAdId());
        params.put("ad_id", mAd.getId());

        BeatApp.getInstance().then(new LogService(BeatApp.getInstance()).logEvent("radio-ad", action, params), new CompleteCallback<Boolean>() {
            @Override
            protected void onSuccess(Boolean result) {
            }
        });
    }

    public void recoverRadioPlayWithFlag(final boolean isFatal) {
        // A VideoAdEvent with a null ad and code 1 is posted first, before the choice between the
        // next ad and radio.
        EventBus.getDefault().post(new Events.VideoAdEvent(mRadioSessionId, mRadioPlayContext, null, 1));

        // mAd is read without a null check, so an ad must have been set by play. A fatal error on
        // a non-entrance ad, or a listener asking for the next ad, chains to the next ad if one
        // exists. If none exists, an "error" feedback is sent and radio resumes on success or
        // terminates on failure. Every other case resumes radio, after a 30 credit-info balloon
        // for entrance ads.
        boolean imediateNext = mOnPlayingListener != null && mOnPlayingListener.shouldPlayNextAdToEarnCredit();
        boolean radioEntranceAd = "radio_entrance".equals(mAd.getPlacement());
        if ((isFatal && !radioEntranceAd) || imediateNext) {
            if (mAd.getNextAd() == null) {
                // "error" always passes feedbackForAd's gate, so this callback is always reached.
                feedbackForAd(mAd.getId(), mAd.getGroupId(), "error", mRadioSessionId, new CompleteCallback<Boolean>() {
                    @Override
                    protected void onSuccess(Boolean result) {
                        requestRadioPlay();
                    }

                    @Override
                    protected void onError(Throwable e) {
                        terminateRadioPlay();
                    }
                });
            } else {
                EventBus.getDefault().post(new Events.VideoAdEvent(mRadioSessionId, mRadioPlayContext, mAd.getNextAd(), 0));
            }
        } else {
            if (radioEntranceAd) {
                EventBus.getDefault().post(new Events.ShowCreditInfoBalloon(true, 30));
            }
            requestRadioPlay();
        }
    }

    /**
     * For radio_entrance ads the current index steps back by one but never below zero: index 3
     * becomes 2, and 0 stays 0. Nothing is posted when there is no play context.
     */
    final void requestRadioPlay() {
        if (mRadioPlayContext != null) {
            mRadioPlayContext.radioAdPlacement = "channel_interlude_v2";
            if (mAd != null && mAd.getPlacement() != null && "radio_entrance".equals(mAd.getPlacement())) {
                if (mRadioPlayContext.currentIndex.get() > 0) {
                    mRadioPlayContext.setCurrentIndex(mRadioPlayContext.currentIndex.get() - 1);
                }
            }
            EventBus.getDefault().post(new Events.RequestPlayEvent(mRadioPlayContext));
        }
    }

    protected static void terminateRadioPlay() {
        EventBus.getDefault().post(new Events.VideoAdErrorFinished());
    }

    /* progress update */

    private Timer mTimer;
    private Timer mTimerSecond;

    /**
     * The first tick runs at once and then every 700 ms; each tick posts the runnable to the
     * activity's UI thread.
     */
    protected final void startUpdate(final Activity activity, final Runnable progressUpdateRunnable) {
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(progressUpdateRunnable);
            }
        }, 0, 700);
    }

    /**
     * Same as startUpdate with a 990 ms period; whilePlayingBySecond stops it after 31 seconds.
     */
    protected final void startUpdateBySecond(final Activity activity, final Runnable progressUpdateRunnableBySecond) {
        mTimerSecond = new Timer();
        mTimerSecond.schedule(new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(progressUpdateRunnableBySecond);
            }
        }, 0, 990);
    }

    /**
     * Cancels and nulls both timers, so a second call does nothing.
     */
    protected void stopUpdate() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        stopUpdateBySecond();
    }

    private void stopUpdateBySecond() {
        if (mTimerSecond != null) {
            mTimerSecond.cancel();
            mTimerSecond.purge();
            mTimerSecond = null;
        }
    }

    /**
     * At 4900 ms no log is sent; at 5000 ms "play" feedback is sent. The flag is set before the
     * call, so if the ad is not yet exposed then, feedbackForAd drops the event and it is not
     * tried again for this ad.
     */
    protected final void whilePlaying(final long currentPosition, final long total) {
        playtime = currentPosition;
        if (mOnPlayingListener != null) {
            mOnPlayingListener.onPlaying(currentPosition, total);
        }

        if (!isSentPlayLog.get() && currentPosition >= EXPOSE_TIME_MILIS) {
            try {
                String adId = mAd.getId();
                isSentPlayLog.set(true);
                // expose 로그는 외부에서 관리 함.
                feedbackForAd(adId, mAd.getGroupId(), "play", mRadioSessionId);

            } catch (Exception e) {
                BeatUtil.reportExceptionex(e);
            }
        }
    }

    protected final void whilePlayingBySecond(long currentPosition, final long total) {
        // 31초를 넘으면 초 단위 업데이트를 멈춘다.
        if (currentPosition > 31000) {
            stopUpdateBySecond();

        } else if (mOnPlayingListener != null) {
            mOnPlayingListener.onPlayingBySecond(currentPosition, total);
        }
    }

    /* Feedback Log Event */

    private void feedbackForAd(String advertisementId, String groupId, String event, String radioSessionId, final CompleteCallback<Boolean> callback) {
        // "expose", "error", "fill", "request" and "click" always pass; any other event, such as
        // "play" or "whole_play", is sent only after exposure. When the event is dropped the
        // callback is never invoked.
        if ("expose".equals(event) || "error".equals(event) || "fill".equals(event)
                || "request".equals(event) || "click".equals(event) || isExposed.get()) {

            // A passed "whole_play" also sends a "complete" radio-ad log event.
            if ("whole_play".equals(event)) {
                sendLogVideoAdEvent("complete");
            }

            final AbstractVideoAdHelper adHelper = this;
            BeatApp.getInstance().then(new RadioService(BeatApp.getInstance()).feedbackAd(radioSessionId, advertisementId, groupId, event), new CompleteCallable<Boolean>() {
                @Override
                public void onComplete(Boolean result, Throwable e) {
                    // The caller's callback gets the raw result and error whether the request
                    // succeeded or failed.
                    if (callback != null) {
                        callback.onComplete(result, e);
                    }

                    if ("expose".equals(event)) {
                        // 정합성 위해 expose 후에 play 로그를 발송하도록..
                        adHelper.isExposed.set(true);
                    }
                }
            });
        }
    }

    /**
     * Fire-and-forget form with no completion callback.
     */
    protected final void feedbackForAd(String advertisementId, String groupId, String event, String radioSessionId) {
        feedbackForAd(advertisementId, groupId, event, radioSessionId, null);
    }

    /**
     * Goes straight to the skip endpoint without the exposure gate; the callback receives an
     * Integer.
     */
    public static void feedbackForAdSkip(String radioSessionId, String advertisementId, String groupId, int totalView, CompleteCallback<Integer> callback) {
        BeatApp.getInstance().then(new AdvertiseService(BeatApp.getInstance()).skipVideoAd(radioSessionId, advertisementId, groupId, totalView), callback);
    }

    protected final void clearPlayContext() {
        BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {
            @Override
            public void onConnected(IBeatPlayerService playerService) {
                try {
                    // Stops playback before clearing the context; a RemoteException is only
                    // printed.
                    playerService.stop();
                    playerService.clearPlayContext();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /* Pass-through deserializer hooks */

    public static List<BeanPropertyDefinition> updateProperties(List<BeanPropertyDefinition> list) {
        // Each hook returns its argument unchanged, so callers get back the same list, builder or
        // deserializer.
        return list;
    }

    public static BeanDeserializerBuilder updateBuilder(BeanDeserializerBuilder builder) {
        return builder;
    }

    public static JsonDeserializer<?> modifyDeserializer(JsonDeserializer<?> deserializer) {
        return deserializer;
    }

    public static JsonDeserializer<?> modifyArrayDeserializer(JsonDeserializer<?> deserializer) {
        return deserializer;
    }

    public static JsonDeserializer<?> modifyCollectionDeserializer(JsonDeserializer<?> deserializer) {
        return deserializer;
    }

    public static JsonDeserializer<?> modifyCollectionLikeDeserializer(JsonDeserializer<?> deserializer) {
        return deserializer;
    }

    public static JsonDeserializer<?> modifyMapDeserializer(JsonDeserializer<?> deserializer) {
        return deserializer;
    }

    public static JsonDeserializer<?> modifyMapLikeDeserializer(JsonDeserializer<?> deserializer) {
        return deserializer;
    }

    public static JsonDeserializer<?> modifyEnumDeserializer(JsonDeserializer<?> deserializer) {
        return deserializer;
    }

    public static KeyDeserializer modifyKeyDeserializer(KeyDeserializer deserializer) {
        return deserializer;
    }

    /**
     * onPrepare comes from play. onPlaying comes on each whilePlaying tick, and onPlayingBySecond
     * until 31 seconds. onPausePlayer comes from pause. onStop comes from stop for exposed
     * radio_entrance ads. shouldPlayNextAdToEarnCredit is asked by recoverRadioPlayWithFlag.
     */
    public interface OnPlayingListener {
        void onPrepare();
        void onPlaying(long current, long max);
        void onPlayingBySecond(long current, long total);
        void onPausePlayer();
        void onStop();
        boolean shouldPlayNextAdToEarnCredit();
    }

}
