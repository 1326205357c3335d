/*
 * Plays a video ad fetched by the Google IMA SDK in a GoogleAdxAdVideoPlayer view, and relays the
 * SDK's events to ad feedback, progress updates and a return to radio playback. The constructor
 * creates one AdsLoader, which is reused for every request. play builds a new player, wraps it in
 * an AdDisplayContainer and sends an AdsRequest for the ad's tag URL. onAdsManagerLoaded swaps in
 * and initialises the delivered AdsManager, LOADED starts it, STARTED begins periodic progress
 * reports, and the end events hand control back through recoverRadioPlayWithFlag. The helper is
 * the error listener on both the loader and each manager, so failures at either stage reach
 * onAdError.
 */
package com.valrelor.beat.helpers.video;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.services.impl.context.RadioPlayContext;
import com.valrelor.beat.widgets.GoogleAdxAdVideoPlayer;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;

public final class GoogleAdxVideoAdHelper extends AbstractVideoAdHelper implements GoogleAdxAdVideoPlayer.CompleteCallback, AdErrorEvent.AdErrorListener, AdEvent.AdEventListener, AdsLoader.AdsLoadedListener {
    private Context context;
    private ViewGroup adContainer;
    private int videoHeight;
    private String adxTag;
    private AdsLoader adsLoader;
    private AdsManager adsManager;
    private ImaSdkFactory imaSdkFactory;
    private GoogleAdxAdVideoPlayer player;
    private ImaSdkSettings imaSdkSettings;
    /**
     * Handed to startUpdate when the ad starts, this reads the current time and duration from the
     * player's ad progress, truncates both to int and passes them to whilePlaying.
     */
    private Runnable progressUpdateRunnable;

    public GoogleAdxVideoAdHelper(Context context, ViewGroup adContainer, int videoHeight, OnPlayingListener onPlayingListener) {
        super(onPlayingListener);
        final GoogleAdxVideoAdHelper helper = this;
        this.progressUpdateRunnable = new Runnable() {
            @Override
            public final void run() {
                if (helper.player != null) {
                    int currentPosition = (int)helper.player.getAdProgress().getCurrentTime();
                    int duration = (int)helper.player.getAdProgress().getDuration();
                    helper.whilePlaying(currentPosition, duration);
                }
            }
        };
        this.context = context;
        this.adContainer = adContainer;
        this.videoHeight = videoHeight;
        this.imaSdkFactory = ImaSdkFactory.getInstance();
        if (this.imaSdkSettings == null) {
            this.imaSdkSettings = this.imaSdkFactory.createImaSdkSettings();
        }
        // The loader is bound to the constructor's context and lives as long as the helper; only
        // the AdsManager is replaced for each request.
        this.adsLoader = this.imaSdkFactory.createAdsLoader(this.context, this.imaSdkSettings);
        this.adsLoader.addAdErrorListener(this);
        this.adsLoader.addAdsLoadedListener(this);
    }

    @Override
    public final void onAdEvent(AdEvent adEvent) {
        Log.w("beat.radio.ad.adx", "Event: " + adEvent.getType().name());
        switch (adEvent.getType()) {
            case LOADED:
                new StringBuilder("case LOADED: ").append(mAd.getId());
                placeHolderView.setVisibility(View.INVISIBLE);
                feedbackForAd(mAd.getId(), mAd.getGroupId(), "fill", mRadioSessionId);
                // The manager is started only here, after init in onAdsManagerLoaded has led to
                // LOADED, so the order is always init, then start.
                adsManager.start();
                break;
            case STARTED:
                new StringBuilder("case STARTED: ").append(mAd.getId());
                clearPlayContext();
                feedbackForAd(mAd.getId(), mAd.getGroupId(), "expose", mRadioSessionId);
                // Progress polling with progressUpdateRunnable begins once the ad has started; the
                // context must be an Activity, or this cast throws ClassCastException.
                startUpdate((Activity) context, progressUpdateRunnable);
                break;
            case COMPLETED:
                // COMPLETED, CLICKED and SKIPPED all pass false here, while onAdError passes true.
                recoverRadioPlayWithFlag(false);
                new StringBuilder("case COMPLETED: ").append(player.getAdProgress().getCurrentTime());
                feedbackForAd(mAd.getId(), mAd.getGroupId(), "whole_play", mRadioSessionId);
                break;
            case PAUSED:
                new StringBuilder("case PAUSED: ").append(player.getAdProgress().getCurrentTime());
                // pause() acts only when the player's state is PLAYING, so a PAUSED event in any
                // other state changes nothing.
                pause();
                break;
            case CLICKED:
                recoverRadioPlayWithFlag(false);
                feedbackForAd(mAd.getId(), mAd.getGroupId(), "click", mRadioSessionId);
                break;
            case SKIPPED:
                recoverRadioPlayWithFlag(false);
                new StringBuilder("case SKIPPED: ").append(player.getAdProgress().getCurrentTime());
                // The skip position is the player's current ad time truncated to int, so a time of
                // 12.8 is reported as 12.
                feedbackForAdSkip(mRadioSessionId, mAd.getId(), mAd.getGroupId(), (int)player.getAdProgress().getCurrentTime(), null);
                onSkipBtnClicked(0);
                break;
            default:
                break;
        }
    }

    @Override
    public final void onAdError(AdErrorEvent adErrorEvent) {
        new StringBuilder("onAdError: ").append(adErrorEvent.getError().getMessage());
        // Any SDK error, whether from loading or from playback, ends the ad with the flag set to
        // true.
        recoverRadioPlayWithFlag(true);
    }

    @Override
    public final void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
        // Any manager from an earlier request is detached and destroyed first, so its events no
        // longer reach this helper.
        destroyAdsManager();
        this.adsManager = adsManagerLoadedEvent.getAdsManager();
        this.adsManager.addAdErrorListener(this);
        this.adsManager.addAdEventListener(this);
        // init only prepares the manager; playback waits for the LOADED event handled in
        // onAdEvent.
        this.adsManager.init();
    }

    @Override
    public final void onComplete() {
        // Called by the player when its content ends, so the shared loader is told that the
        // content is complete.
        GoogleAdxVideoAdHelper.this.adsLoader.contentComplete();
    }

    @Override
    public void play(String radioSessionId, RadioPlayContext radioPlayContext, RadioAd ad) {
        super.play(radioSessionId, radioPlayContext, ad);
        // Each play gets a new player, sized to videoHeight both in its constructor and in its
        // layout params.
        player = new GoogleAdxAdVideoPlayer(context, videoHeight);
        adContainer.removeAllViews();
        player.setCompleteCallback(this);
        adContainer.addView(player, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, videoHeight));
        adxTag = ad.getAdxTagUrl();
        // With a null or empty tag, no request is sent and no request feedback is reported, and
        // the new player stays idle in the container.
        if (!TextUtils.isEmpty(adxTag)) {
            AdsLoader adsLoader = GoogleAdxVideoAdHelper.this.adsLoader;
            AdDisplayContainer adDisplayContainer = imaSdkFactory.createAdDisplayContainer();
            adDisplayContainer.setAdContainer(player);
            // The SDK draws into the player view and drives playback through the player's
            // videoAdPlayer.
            adDisplayContainer.setPlayer(player.videoAdPlayer);
            AdsRequest adsRequest = imaSdkFactory.createAdsRequest();
            adsRequest.setAdTagUrl(adxTag);
            adsRequest.setAdDisplayContainer(adDisplayContainer);
            adsLoader.requestAds(adsRequest);
            feedbackForAd(ad.getId(), ad.getGroupId(), "request", mRadioSessionId);
        }
    }

    @Override
    public void pause() {
        // Pausing happens only from PLAYING, and resume below acts only from PAUSED; other states
        // are ignored.
        if(player != null && GoogleAdxAdVideoPlayer.PlaybackState.PLAYING.equals(player.getVideoState())) {
            player.pauseAd();
        }
    }

    @Override
    public void resume() {
        if(player != null && GoogleAdxAdVideoPlayer.PlaybackState.PAUSED.equals(player.getVideoState())) {
            player.resumeAd();
        }
    }

    @Override
    public void stop() {
        if (player != null) {
            // The base stop gets true unless the player has already reached STOPPED; the manager
            // is destroyed even when there is no player.
            stop(!GoogleAdxAdVideoPlayer.PlaybackState.STOPPED.equals(player.getVideoState()));
        }
        destroyAdsManager();
    }

    /**
     * Both listeners are removed before destroy so a released manager cannot call back, and the
     * null makes a repeated call a no-op.
     */
    private void destroyAdsManager() {
        if (adsManager != null) {
            adsManager.removeAdErrorListener(this);
            adsManager.removeAdEventListener(this);
            adsManager.destroy();
            adsManager = null;
        }
    }
}
