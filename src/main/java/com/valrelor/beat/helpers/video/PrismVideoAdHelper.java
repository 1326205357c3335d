/*
 * Shows a Prism preroll video ad inside a given container and reports its progress back through
 * the base helper. play() builds a PrismADPLayout sized to videoHeight, adds it to the container
 * and starts the ad request. From then on the adpLayoutListener callbacks send feedback events and
 * hand control back to radio through recoverRadioPlayWithFlag. The clicked, skipped and
 * errorOccurred flags are shared between play(), stop() and the callbacks, and they decide whether
 * a full play is reported. initPrismLayout() tears the layout down, after which pause() and
 * resume() do nothing because adpLayout is null.
 */
package com.valrelor.beat.helpers.video;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valrelor.beat.R;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.services.impl.context.RadioPlayContext;

import java.util.Timer;

import tv.pandora.prismadp_lib.PrismADPLayout;
import tv.pandora.prismadp_lib.DelayCheckTask;
import tv.pandora.prismadp_lib.TimeLoopTask;

public final class PrismVideoAdHelper extends AbstractVideoAdHelper {
    /**
     * Chooses in pause() between keeping the position for a later resume() and force-stopping the
     * layout; resume() acts only when this is true.
     */
    private boolean usePauseBgMode = true;
    private Context context;
    private ViewGroup container;
    private int videoHeight;
    PrismADPLayout adpLayout;

    /**
     * Set by the callbacks during one ad and cleared together in play(); any of them being true
     * suppresses the whole_play event in onAdCompletion.
     */
    boolean clicked;
    boolean skipped;
    boolean errorOccurred;

    public PrismVideoAdHelper(Context context, ViewGroup container, int videoHeight, OnPlayingListener playingListener) {
        super(playingListener);
        this.context = context;
        this.container = container;
        this.videoHeight = videoHeight;
    }

    /**
     * Resets skipped first so that stop() reports this as a non-skip end, i.e. stop(false), then
     * removes the layout and ends radio play.
     */
    public final void screenLocked() {
        this.skipped = false;
        initPrismLayout();
        stop();
        terminateRadioPlay();
    }

    @Override
    public final void stop() {
        // Passes the current skip flag, so a stop after onAdSkipped is reported as a skip and any
        // other stop is not.
        stop(skipped);
    }

    public final void initPrismLayout() {
        // Does nothing unless a layout is attached; timers are stopped before the view is removed,
        // and clearing adpLayout makes later pause() and resume() no-ops.
        if (this.container != null && this.adpLayout != null) {
            this.adpLayout.onDestroyTimer();
            this.container.removeView(this.adpLayout);
            this.adpLayout = null;
            this.skipped = false;
        }
    }

    @Override
    public final void play(String radioSessionId, RadioPlayContext radioPlayContext, RadioAd radioAd) {
        super.play(radioSessionId, radioPlayContext, radioAd);
        this.mAd = radioAd;
        // Flags left from a previous ad are cleared so they cannot suppress this ad's events.
        this.clicked = this.skipped = this.errorOccurred = false;
        this.adpLayout = new PrismADPLayout(this.context);
        // Width matches the parent and height is the videoHeight passed to the constructor.
        FrameLayout.LayoutParams vASTLP = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.videoHeight);
        this.adpLayout.setLayoutParams(vASTLP); // 비디오용 레이아웃 크기 조절
        this.adpLayout.setSkipView(R.layout.layout_skip, R.id.skip_duration, this.context.getString(R.string.can_skip_song_prism), "SKIP", "on"); // 스킵 버튼 레이아웃 및 문구 형식 지정
        this.adpLayout.setSkipViewMargin(0, 0, 0, 12); // 스킵 버튼 마진 지정
        this.container.addView( this.adpLayout ); // 비디오가 뜨게 될 부모 컨테이너(FrameLayout)에 비디오용 레이아웃(컨테이너) 추가
        // VAST URL 입력, 리스너 셋팅
        String prismTagUrl = this.mAd.getPrismTagUrl();
        this.adpLayout.adType = "preroll";
        this.adpLayout.mAutoPlay = true;
        this.adpLayout.mPlayFinishShowPoster = false;
        // The listener is attached before the request is started, so the prepared, failure and
        // completion callbacks reach this helper.
        this.adpLayout.mPrismADPLayoutListener = this.adpLayoutListener;
        this.adpLayout.videoview.setMediaController(null);
        this.adpLayout.new AdRequestTask().execute(new String[]{prismTagUrl});
        if (this.mAd != null) {
            // The request event is sent after the ad request has already been started.
            this.feedbackForAd(radioAd.getId(), this.mAd.getGroupId(), "request", mRadioSessionId);
        }
    }

    @Override
    public final void pause() {
        if (this.adpLayout != null) {
            if(this.usePauseBgMode) {
                // Pause in the background and remember the position for resume()
                this.adpLayout.onDestroyTimer();
                // pauseTime is saved only when the ad was not clicked; resume() checks adClicked
                // in the same way, so a clicked ad is neither saved nor restarted.
                this.adpLayout.pauseFlag = true;
                if (!this.adpLayout.adClicked) {
                    this.adpLayout.pauseTime = this.adpLayout.videoview.getCurrentPosition();
                    if (this.adpLayout.videoview != null && this.adpLayout.videoview.isPlaying()) {
                        this.adpLayout.videoview.pause();
                    }
                }
            } else {
                this.adpLayout.forceStop();
            }
        }
    }

    @Override
    public final void destroy() {
        super.destroy();
    }

    @Override
    public final void resume() {
        if (this.adpLayout != null && this.usePauseBgMode) {
            // Runs one second later and reads adpLayout again inside, because initPrismLayout()
            // may have cleared it in the meantime.
            adpLayout.postDelayed(new Runnable() {
                public final void run() {
                    if (adpLayout != null) {
                        PrismADPLayout layout = adpLayout;
                        // Continue from the paused position and restart the progress timers
                        if (!layout.adClicked && layout.videoview != null && !layout.videoview.isPlaying()) {
                            layout.videoview.seekTo(layout.pauseTime);
                            layout.videoview.start();
                            // New tasks and timers are built because a java.util.TimerTask cannot
                            // be scheduled twice; vdTask repeats every vdDelayTime ms, and mTask
                            // runs at once and then every 1000 ms.
                            layout.vdTask = new DelayCheckTask(layout);
                            layout.vdTimer = new Timer();
                            layout.onPrismADPLayoutListener("LOG",
                                    "[ PRISM ] resumePlayback >> vdDelayTime = " + layout.vdDelayTime);
                            layout.vdTimer.schedule(layout.vdTask, layout.vdDelayTime, layout.vdDelayTime);
                            // prevTime and delayTime are reset before the per-second loop starts
                            // again, so tracking starts over from the resumed position.
                            layout.prevTime = -1;
                            layout.delayTime = 0;
                            layout.mTask = new TimeLoopTask(layout);
                            layout.mTimer = new Timer();
                            layout.mTimer.schedule(layout.mTask, 0L, 1000L);
                        }
                    }
                }
            }, 1000);
        }
    }

    private PrismADPLayout.PrismADPLayoutListener adpLayoutListener = new PrismADPLayout.PrismADPLayoutListener() {
        public final void onPrintXML(String msg) { Log.i("beat.radio.ad.prism", msg); }
        public final void onLog(String msg) { Log.i("beat.radio.ad.prism", msg); }
        public final void onAdClicked() {
            Log.i("beat.radio.ad.prism", "onAdClicked");
            clicked = true;
            if (mAd != null) {
                feedbackForAd(mAd.getId(), mAd.getGroupId(), "click", mRadioSessionId);
            }
        }
        // Unlike onAdNo, this also tears down the layout; skipped is cleared again because
        // initPrismLayout() clears it only when a layout existed.
        public final void onAdRequestFail(String s) {
            Log.i("beat.radio.ad.prism", "onAdRequestFail --> " + s);
            errorOccurred = true;
            initPrismLayout();
            skipped = false;
            recoverRadioPlayWithFlag(true);
        }
        public final void onAdPrepared() {
            Log.i("beat.radio.ad.prism", "onAdPrepared");
            if (mAd != null) {
                feedbackForAd(mAd.getId(), mAd.getGroupId(), "fill", mRadioSessionId);
            }
            // The placeholder is hidden only once the ad is prepared, right after the fill event.
            placeHolderView.setVisibility(View.INVISIBLE);
        }
        public final void onAdStart() {
            feedbackForAd(mAd.getId(), mAd.getGroupId(), "expose", mRadioSessionId);
        }
        public final void onAdCompletion() {
            Log.i("beat.radio.ad.prism", "onAdCompletion");
            // Only a completion with no click, skip or error, and with a known ad, counts as a
            // whole play; radio is recovered with flag false in every case.
            if (clicked || skipped || errorOccurred || mAd == null) {
                //nothing to do
            } else {
                feedbackForAd(mAd.getId(), mAd.getGroupId(), "whole_play", mRadioSessionId);
            }
            recoverRadioPlayWithFlag(false);
        }
        public final void onAdNo() {
            Log.i("beat.radio.ad.prism", "noAdPrepared");
            skipped = false;
            recoverRadioPlayWithFlag(true);
        }
        public final void onAdSkipped(int i) {
            Log.i("beat.radio.ad.prism", "onAdSkipped " + i);
            // Set before the feedback so that any later stop() passes true; the value i from the
            // layout is forwarded unchanged.
            skipped = true;
            if (mAd != null) {
                feedbackForAdSkip(mRadioSessionId, mAd.getId(), mAd.getGroupId(), i, null);
            }
            onSkipBtnClicked(0);
        }
        // Handled the same way as onAdRequestFail: the layout is removed and radio is recovered
        // with flag true.
        public final void onAdVideoLoadError() {
            Log.i("beat.radio.ad.prism", "onAdVideoLoadError");
            errorOccurred = true;
            initPrismLayout();
            skipped = false;
            recoverRadioPlayWithFlag(true);
        }
    };
}
