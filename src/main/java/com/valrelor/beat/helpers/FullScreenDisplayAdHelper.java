/*
 * Decides when a full-screen display ad appears at app entrance or exit, fetches it from the radio
 * service, and launches either an in-app full-screen activity or a Facebook interstitial. init
 * first gets a radio session id. For WELCOME it then reuses a preloaded ad or asks the service,
 * keeping the result in radioAd; for END it stores the result in the "end.display.ad" cache.
 * pullAndShowWelcomeDA checks background state, the recentActivities stack fed by setRecentShown,
 * and elapsed times, then calls init when no ad is held and showWelcomeDA, which consumes the ad
 * before launching it. The singleton's radioAd and interstitialAd fields are shared by all these
 * callbacks.
 */
package com.valrelor.beat.helpers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.Events.BeatBeginBackgroundEvent;
import com.valrelor.beat.Events.PlayHeadShowEvent;
import com.valrelor.beat.Events.WelcomeDAExposed;
import com.valrelor.beat.activities.FullScreenDaActivity;
import com.valrelor.beat.activities.SplashActivity;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.caches.CacheUtil;
import com.valrelor.beat.caches.cache.PrimitiveTypeCache;
import com.valrelor.beat.caches.cache.RadioCache;
import com.valrelor.beat.caches.expire.NeverExpire;
import com.valrelor.beat.caches.expire.TimerExpire;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.services.BeatPlaybackService;
import com.valrelor.beat.utils.ScreenObserver;
import com.valrelor.beat.utils.TimeUtil;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdActivity;
import com.facebook.ads.InterstitialAdListener;

import de.greenrobot.event.EventBus;

import java.util.Stack;

public final class FullScreenDisplayAdHelper {
    /**
     * Starts ten seconds in the past so the 8-second gap required by pullAndShowWelcomeDA is
     * already met at class load; it is reset when an interstitial is dismissed.
     */
    public static long LAST_WELCOME_DA_EXPOSED = System.currentTimeMillis() - 10000L;
    /**
     * Class names of activities shown since the stack was last cleared; pullAndShowWelcomeDA
     * allows a welcome ad only when it holds at most one entry and neither ad activity.
     */
    private static Stack<String> recentActivities;

    private static FullScreenDisplayAdHelper instance;

    /**
     * Lazily created singleton; synchronized so concurrent first calls still create a single
     * instance.
     */
    public static synchronized FullScreenDisplayAdHelper getInstance() {
        if (instance == null) {
            instance = new FullScreenDisplayAdHelper();
        }

        return instance;
    }

    /**
     * Welcome ad waiting to be shown; set by setWelcomeDa and cleared after a non-Facebook launch
     * or a failed consume.
     */
    public RadioAd radioAd;
    public InterstitialAd interstitialAd;
    String radioSessionId;
    BeatApp context;
    /**
     * Time the last non-null welcome ad was set, or -1 before any; read only by the debug-mode
     * skip in init.
     */
    private long lastWelcomeDaAt = -1;

    private FullScreenDisplayAdHelper() {
        context = BeatApp.getInstance();
    }

    /**
     * For WELCOME and END types, every path, including errors from either service call, ends with
     * one callback.onFinish call when callback is non-null, so callers can chain on it.
     */
    public final void init(final AD_TYPE type, final OnAdLoaded callback) {
        // In ad debug mode a welcome ad set under 60 seconds ago skips the request; e.g. one set
        // at 10:00:00 blocks calls until 10:01:00.
        if (BeatPreference.isAdDebugMode(context, "app_entrance") && lastWelcomeDaAt != -1 && lastWelcomeDaAt + 60000L > System.currentTimeMillis()) {
            Log.w("beat.radio.ad.full", "skip check welcome (test purpose");
            if (callback != null) {
                callback.onFinish();
            }
            return;
        }
        final RadioService rs = new RadioService(context);
        context.then(rs.getRadioSessionId(), new CompleteCallback<String>() {

            @Override
            protected final void onSuccess(String sessionId) {
                radioSessionId = sessionId;
                if (AD_TYPE.WELCOME.equals(type)) {
                    // A preloaded ad is used only if its six-hour cache entry is unexpired, it was
                    // saved today and its end time is still ahead; both keys are removed first so
                    // it serves a single entrance.
                    if (!CacheUtil.getInstance().isExpired("pre.loaded.welcome.display.ad")) {
                        RadioAd cachedRadioAd = CacheUtil.getInstance().getCachedObject("pre.loaded.welcome.display.ad");
                        Long cachedRadioAdSavedDate = CacheUtil.getInstance().getCachedObject("pre.loaded.welcome.display.ad.saved.date");
                        if (cachedRadioAd != null && cachedRadioAdSavedDate != null && TimeUtil.isToday(cachedRadioAdSavedDate) && cachedRadioAd.getEndAt() > System.currentTimeMillis()) {
                            CacheUtil.getInstance().remove("pre.loaded.welcome.display.ad");
                            CacheUtil.getInstance().remove("pre.loaded.welcome.display.ad.saved.date");
                            setWelcomeDa(cachedRadioAd, callback);
                            return;
                        }
                    }
                    // The request carries session id, total and today's played time, skip count,
                    // debug flag and the "app_entrance" placement.
                    context.then(rs.checkAdNewPolicy(
                            sessionId, BeatPlaybackService.getPlayedTime(),
                            BeatPlaybackService.getTodayPlayedTime(), BeatPreference.getRadioSkipCount(),
                            BeatPreference.isAdDebugMode(context, "app_entrance"), false, "app_entrance"
                    ), new CompleteCallback<RadioAd>() {

                        @Override
                        protected final void onSuccess(RadioAd welcomeDa) {
                            new StringBuilder("welcomeDa:: ").append(welcomeDa);
                            if (welcomeDa != null && welcomeDa.hasResultAd()) {
                                // A next ad in the response is cached for six hours with a
                                // never-expiring save date so the next init can skip the network
                                // call; no next ad clears any older preload.
                                RadioAd nextAd = welcomeDa.getNextAd();
                                if (nextAd == null) {
                                    CacheUtil.getInstance().remove("pre.loaded.welcome.display.ad");
                                    CacheUtil.getInstance().remove("pre.loaded.welcome.display.ad.saved.date");
                                } else {
                                    CacheUtil.getInstance().put("pre.loaded.welcome.display.ad", new RadioCache.Ad(
                                            nextAd, TimerExpire.get(TimeUtil.hoursToSeconds(6))
                                    ));
                                    CacheUtil.getInstance().put("pre.loaded.welcome.display.ad.saved.date", new PrimitiveTypeCache.LongCache(
                                            System.currentTimeMillis(), NeverExpire.get()
                                    ));
                                }

                                setWelcomeDa(welcomeDa, callback);
                            } else {
                                // No result ad: radioAd keeps its current value and only the
                                // callback fires.
                                if (callback != null) {
                                    callback.onFinish();
                                }
                            }

                        }

                        @Override
                        protected final void onError(Throwable e) {
                            super.onError(e);
                            if (callback != null) {
                                callback.onFinish();
                            }
                        }
                    });
                } else if (AD_TYPE.END.equals(type)) {
                    context.then(rs.checkAdNewPolicy(
                            sessionId, BeatPlaybackService.getPlayedTime(),
                            BeatPlaybackService.getTodayPlayedTime(), BeatPreference.getRadioSkipCount(),
                            BeatPreference.isAdDebugMode(context, "app_exit"), false, "app_exit"
                    ), new CompleteCallback<RadioAd>() {

                        @Override
                        protected final void onSuccess(RadioAd endDisplayDa) {
                            // The exit ad is not shown here; it is cached without expiry under
                            // "end.display.ad" for other code to read.
                            if (endDisplayDa != null) {
                                CacheUtil.getInstance().put("end.display.ad", new RadioCache.Ad(endDisplayDa, NeverExpire.get()));
                            }
                            if (callback != null) {
                                callback.onFinish();
                            }
                        }

                        @Override
                        protected final void onError(Throwable e) {
                            super.onError(e);
                            if (callback != null) {
                                callback.onFinish();
                            }
                        }
                    });
                }
            }

            @Override
            protected final void onError(Throwable e) {
                super.onError(e);
                if (callback != null) {
                    callback.onFinish();
                }
            }
        });
    }

    /**
     * A null ad leaves radioAd and lastWelcomeDaAt unchanged, but the callback still runs.
     */
    final void setWelcomeDa(RadioAd welcomeDa, OnAdLoaded callback) {
        if (welcomeDa != null) {
            lastWelcomeDaAt = System.currentTimeMillis();
            radioAd = welcomeDa;
        }
        if (callback != null) {
            callback.onFinish();
        }
    }

    static {
        recentActivities = new Stack<String>();
    }

    /**
     * A null name signals a possible move to background: the stack is cleared only if the app was
     * flagged as backgrounded, no activity is launching and the most recently shown activity
     * counts as sent to background. Splash activity names are never pushed.
     */
    public final static void setRecentShown(String className) {
        if (className == null) {
            if (BeatPreference.wasAppBackground() && !ScreenObserver.isActivityLaunching() && BeatApp.isApplicationSentToBackground(ScreenObserver.getRecentShownActivity())) {
                recentActivities.clear();
            }
        } else if (!className.contains(SplashActivity.class.getName())) {
            recentActivities.push(className);
        }
    }

    public final void pullAndShowWelcomeDA() {
        // All must hold: the app was backgrounded, preview count is zero or less, at most one
        // recent activity, no ad activity in the stack, and over 8 seconds since
        // LAST_WELCOME_DA_EXPOSED.
        boolean shouldDisplayWelcomeDA = BeatPreference.wasAppBackground() && BeatPreference.getPlayPreviewCount() <= 0
                && recentActivities.size() <= 1
                && !recentActivities.contains(FullScreenDaActivity.class.getName())
                && !recentActivities.contains(InterstitialAdActivity.class.getName())
                && TimeUtil.isElapsedOverSeconds(LAST_WELCOME_DA_EXPOSED, 8);

        // While nothing is playing, isElapsedOverHour must also be true for the stored last
        // exposure date.
        if (!PlayerServiceHelper.isPlaying()) {
            shouldDisplayWelcomeDA = shouldDisplayWelcomeDA && TimeUtil.isElapsedOverHour(BeatPreference.getLastWelcomeDisplayAdExposeDate(), 1);
        }

        if (shouldDisplayWelcomeDA) {
            // Clearing the flag before showing stops further calls from showing another ad until
            // the app is flagged as backgrounded again.
            BeatPreference.setWasAppBackground(false);
            if (radioAd != null) {
                showWelcomeDA();
            } else {
                // With no ad held, init fetches one and showWelcomeDA runs when it finishes; if
                // nothing is fetched radioAd stays null and showWelcomeDA does nothing.
                final FullScreenDisplayAdHelper helper = FullScreenDisplayAdHelper.this;
                helper.init(AD_TYPE.WELCOME, new OnAdLoaded() {
                    public final void onFinish() {
                        helper.showWelcomeDA();
                    }
                });
            }
        }
    }

    private void showWelcomeDA() {
        if (radioAd != null) {
            // Posted before consume completes, so listeners get it even when consume fails.
            EventBus.getDefault().post(new WelcomeDAExposed());
            final FullScreenDisplayAdHelper helper = FullScreenDisplayAdHelper.this;
            // The ad is consumed with the session id and placement before any display; on success
            // the stored expose date drives the one-hour rule used while nothing plays.
            radioAd.consume(radioSessionId, "app_entrance", new RadioAd.ConsumeCallback() {
                public final void onSuccess(RadioAd consumedAd) {
                    if (helper.radioAd != null) {
                        BeatPreference.setLastWelcomeDisplayAdExposeDate(System.currentTimeMillis());
                        if (helper.radioAd.isFacebookAd()) {
                            helper.launchFacebookAdActivity(AD_TYPE.WELCOME, helper.radioAd);
                        } else {
                            helper.launchFullScreenAdActivity(consumedAd, AD_TYPE.WELCOME);
                            helper.radioAd = null;
                        }
                    }
                }

                public final void onFailure() {
                    // On failure a pending interstitial for a Facebook ad is destroyed, and
                    // radioAd is dropped so the next pull fetches a fresh ad.
                    if (helper.radioAd != null && helper.radioAd.isFacebookAd()) {
                        if (helper.interstitialAd != null) {
                            helper.interstitialAd.destroy();
                            helper.interstitialAd = null;
                        }
                    }

                    helper.radioAd = null;
                }
            });
        }
    }

    public enum AD_TYPE {
        WELCOME, END
    }

    /**
     * Replaces any existing interstitial, builds one on the most recently shown activity with the
     * ad's placement id, reports "request" and starts loading; the listener shows it once loaded.
     * Nothing loads when no activity is recorded.
     */
    public void launchFacebookAdActivity(AD_TYPE interstitialAdType, RadioAd radioAd) {
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        Context context = ScreenObserver.getRecentShownActivity();
        if (context != null) {
            interstitialAd = new InterstitialAd(context, radioAd.getFacebookPlacementId());
            interstitialAd.setAdListener(new CustomInterstitialAdListener(interstitialAdType, radioAd));
            feedbackForAd(radioAd, "request");
            interstitialAd.loadAd();
        }
    }

    /**
     * Skipped when no activity is recorded or a welcome ad activity is already visible.
     */
    public void launchFullScreenAdActivity(RadioAd consumedAd, AD_TYPE adType) {
        if (consumedAd != null) {
            Context context = ScreenObserver.getRecentShownActivity();
            if (context != null && !FullScreenDaActivity.isWelcomeDAVisible) {
                Intent intent = FullScreenDaActivity.createWithRadioAd(context, consumedAd, adType);
                // Needed because the intent is started from the application context rather than an
                // activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.context.startActivity(intent);
            }
        }
    }

    /**
     * Gets a session id, then reports the event type for the ad's id; the response is ignored.
     */
    private void feedbackForAd(final RadioAd radioAd, final String type) {
        final RadioService rs = new RadioService(context);
        context.then(rs.getRadioSessionId(), new CompleteCallback<String>() {
            protected final void onSuccess(String sessionId) {
                context.then(rs.feedbackAd(sessionId, radioAd.getId(), type), new CompleteCallback<RadioAd> () {
                    @Override
                    protected void onSuccess(RadioAd result) {
                    }
                });
            }
        });
    }

    /**
     * One listener per interstitial load; it reports fill, expose and click events and clears the
     * helper's interstitial on dismissal or error.
     */
    final class CustomInterstitialAdListener implements InterstitialAdListener {
        /**
         * Load time, compared on dismissal to detect a quick close of an exit ad.
         */
        private long onAdLoadedAt;
        private AD_TYPE type;
        private RadioAd mRadioAd;

        public CustomInterstitialAdListener(AD_TYPE type, RadioAd radioAd) {
            this.type = type;
            this.mRadioAd = radioAd;
        }

        public final void onInterstitialDisplayed(Ad ad) {
            // Records the interstitial activity as recently shown and hides the play head while
            // the ad covers the screen.
            ScreenObserver.setRecentShown(InterstitialAdActivity.class, null);
            EventBus.getDefault().post(new Events.PlayHeadHideEvent(true));
            if (ad != null) {
                feedbackForAd(mRadioAd, "expose");
            }
        }

        public final void onInterstitialDismissed(Ad ad) {
            EventBus.getDefault().post(new PlayHeadShowEvent());
            // Restarts the 8-second gap checked by pullAndShowWelcomeDA.
            LAST_WELCOME_DA_EXPOSED = System.currentTimeMillis();
            if (interstitialAd != null) {
                interstitialAd.destroy();
                interstitialAd = null;
                mRadioAd = null;
            }

            // An END ad dismissed within two seconds of loading sends the app to background and
            // broadcasts the exit action; e.g. loaded at t=0, dismissed at 1.5 s exits, at 3 s
            // does not.
            if (AD_TYPE.END.equals(type) && !TimeUtil.isElapsedOverSeconds(onAdLoadedAt, 2)) {
                EventBus.getDefault().post(new BeatBeginBackgroundEvent(getClass()).immediate());
                Intent exitIntent = new Intent();
                exitIntent.setAction("com.valrelor.beat.ACTION_EXIT");
                BeatApp.getInstance().sendBroadcast(exitIntent);
            }
        }

        public final void onError(Ad ad, AdError adError) {
            Log.e("beat.radio.ad.full", "facebook da error :: " + adError.getErrorMessage());
            // The interstitial and ad are dropped whether or not one was set.
            if (interstitialAd != null) {
                interstitialAd.destroy();
            }
            interstitialAd = null;
            mRadioAd = null;
        }

        public final void onAdLoaded(Ad ad) {
            feedbackForAd(mRadioAd, "fill");
            onAdLoadedAt = System.currentTimeMillis();
            // Shown as soon as it loads; the null check covers an interstitial already destroyed
            // by another path.
            if (interstitialAd != null) {
                interstitialAd.show();
            }
        }

        public final void onAdClicked(Ad ad) {
            if (mRadioAd != null) {
                feedbackForAd(mRadioAd, "click");
            }
        }
    }

    /**
     * Completion signal from init, called alike on success, empty result and failure.
     */
    public interface OnAdLoaded {
        void onFinish();
    }
}
