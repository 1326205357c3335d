/*
 * Base activity for ad screens that keeps the radio play context's ad mode and an embedded video
 * ad panel in step with the activity lifecycle. On resume it switches the radio context to visual
 * ads and records itself in static BeatApp fields. On pause it either pauses the video ad it is
 * playing and clears the play context, or switches back to audio ads. videoAdPanel is assigned
 * outside this class and must be set before initializeVideoAdPanel runs. Main-thread EventBus
 * handlers reset the panel, show forecast and CPC dialogs and react to the lock screen.
 */
package com.valrelor.beat.activities;

import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.dialogs.CpcAdDialog;
import com.valrelor.beat.dialogs.RadioAdForecastDialog;
import com.valrelor.beat.helpers.video.PrismVideoAdHelper;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.services.IBeatPlayContext;
import com.valrelor.beat.services.IBeatPlayable;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.services.impl.context.RadioPlayContext;
import com.valrelor.beat.utils.ScreenObserver;
import com.valrelor.beat.utils.ScreenUtil;
import com.valrelor.beat.widgets.BeatType1Ad;
import com.valrelor.beat.widgets.VideoAdPanel;

import de.greenrobot.event.EventBus;

public class BeatVideoAdActivity extends BeatActivity {

    /**
     * Local class name, compared with BeatApp.lastExecutedAdActivity and
     * BeatApp.lastVideoAdPlayedActivity to tell whether this screen owns the current ad state.
     */
    private String className;
    public VideoAdPanel videoAdPanel;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Set here, so the lifecycle methods below that call className.equals rely on onCreate
        // having run first.
        className = getLocalClassName();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asynchronous: the mode is applied only once the player service connects (see setAdMode).
        setAdMode(RadioPlayContext.AdMode.AD_VISUAL);
        // Recorded so that a later onPause switches back to audio only if this is still the most
        // recently resumed ad screen.
        BeatApp.lastExecutedAdActivity = className;
        // Unlike onPause, videoAdPanel is not null-checked here, so it must already be assigned
        // when this screen is the one that played the video.
        if (BeatApp.videoAdPlaying && className.equals(BeatApp.lastVideoAdPlayedActivity)) {
            if (videoAdPanel.videoAdHelper != null) {
                videoAdPanel.videoAdHelper.resume();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (BeatApp.videoAdPlaying && className.equals(BeatApp.lastVideoAdPlayedActivity)) {
            // video ad를 멈추고 무조건 IBeatPlayContext를 클리어한다.
            try {
                // A RemoteException is only printed, and the video pause below still runs.
                BeatApp.getInstance().getPlayerServiceSync().clearPlayContext();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            if (videoAdPanel != null && videoAdPanel.videoAdHelper != null) {
                videoAdPanel.videoAdHelper.pause();
            }
        } else {
            // While ScreenObserver reports an activity launch, the mode is left unchanged;
            // otherwise an older ad screen pausing after a newer one resumed does not override the
            // newer screen's mode.
            if (!ScreenObserver.isActivityLaunching()) {
                if (className.equals(BeatApp.lastExecutedAdActivity)) {
                    setAdMode(RadioPlayContext.AdMode.AD_AUDIO);
                }
            }
        }
    }

    public final void initializeVideoAdPanel() {
        videoAdPanel.fragmentManager = getSupportFragmentManager();
        // 16:9 video height based on the display width
        videoAdPanel.videoHeight = ScreenUtil.getDisplaySize().x / 16 * 9;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoAdPanel.mediaPlaceHolder.getLayoutParams();
        layoutParams.height = videoAdPanel.videoHeight;
        videoAdPanel.mediaPlaceHolder.setLayoutParams(layoutParams);
        videoAdPanel.initializeYoutube();
        videoAdPanel.initializeMezzo();
        videoAdPanel.initializeGoogleAdx();
        videoAdPanel.initializePrism();
    }

    private void setAdMode(final RadioPlayContext.AdMode mode) {
        // The mode is written only if the connected service's current play context is a
        // RadioPlayContext; for any other or null context nothing changes.
        BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {
            @Override
            public void onConnected(IBeatPlayerService service) {
                try {
                    IBeatPlayContext playContext = service.getPlayContext();
                    if(playContext != null && playContext instanceof RadioPlayContext) {
                        ((RadioPlayContext) playContext).adMode = mode;
                        new StringBuilder("radio ad mode set to --> ").append(mode);
                        if (videoAdPanel != null) videoAdPanel.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                            }
                        }, 500);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public final boolean videoPanelIsShowing() {
        // True only when the panel exists and is VISIBLE; a null panel counts as not showing.
        return !(videoAdPanel == null || videoAdPanel.getVisibility() != View.VISIBLE);
    }

    public void onEventMainThread(Events.RadioSignalPlayEvent event) {
        // Clears the ad title, description and seek bar (max 0) so no stale ad info remains when
        // radio signal playback starts.
        if (videoAdPanel != null && showing) {
            videoAdPanel.adTitleTv.setText("");
            videoAdPanel.adDescriptionTv.setText("");
            videoAdPanel.adSeekBar.setProgress(0);
            videoAdPanel.adSeekBar.setMax(0);
        }
    }

    public void onEventMainThread(Events.RadioAdForecastEvent e) {
        // Ignored for the global version of the app.
        if (e == null || BeatPreference.isGlobalVersion()) {
            return;
        }

        final BeatVideoAdActivity activity = this;
        // The session id arrives asynchronously, and the panel is rechecked in the callback so the
        // forecast dialog never covers a visible video ad panel.
        then(new RadioService(this).getRadioSessionId(), new CompleteCallback<String>() {
            @Override
            protected void onSuccess(String result) {
                if (videoAdPanel == null || videoAdPanel.getVisibility() != VideoAdPanel.VISIBLE) {
                    RadioAdForecastDialog.showDialog(activity, result);
                }
            }
        });
    }

    public void onEventMainThread(Events.LockScreenLauncherEvent e) {
        // Acts only when the lock screen was not launched and the current helper is a
        // PrismVideoAdHelper; other helpers are not notified.
        if (e != null && !e.isLaunched()) {
            if (videoAdPanel != null && videoAdPanel.videoAdHelper != null
                    && videoAdPanel.videoAdHelper instanceof PrismVideoAdHelper) {
                ((PrismVideoAdHelper) videoAdPanel.videoAdHelper).screenLocked();
            }
        }
    }

    public final void showAudioDialog(final Events.RequestAudioCpcDialog event) {
        // 음성 ad 광고 요청
        final RadioAd ad = event.getAd();
        final FragmentManager fm = getSupportFragmentManager();
        // The "cpc-audio" tag is what the RemoveRadioAudioCpcDialog handler looks up to dismiss
        // this dialog.
        CpcAdDialog.showDialog(fm, event.getAd(), "cpc-audio", new BeatType1Ad.Type1AdExternalCallback() {
            @Override
            public void onExposeSuccess() {
                // The last-shown time is stored only for CPC ads.
                if (ad.isCpcAd()) {
                    BeatPreference.setLastInstreamDaShowTime(System.currentTimeMillis());
                }
            }

            @Override
            public void onExposeFail() {
                // Retries once: on the first failure the sticky request is replaced by one with a
                // higher retry count, and a failure with a nonzero count is dropped.
                if (event.getRetryCount() == 0) {
                    EventBus.getDefault().removeStickyEvent(Events.RequestAudioCpcDialog.class);
                    EventBus.getDefault().postSticky(event.getIncreasedRetryCountEvent());
                }
            }

            @Override
            public void onAdClicked() {
                if (ad != null) {
                    BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {
                        @Override
                        public void onConnected(IBeatPlayerService service) {
                            try {
                                IBeatPlayable playable = service.getCurrentPlayable();
                                // Skips to the next item only when the currently playing item is
                                // this ad, matched by id.
                                if (playable != null && playable.getPlayableId() != null && playable.getPlayableId().equals(ad.getId())) {
                                    service.next();
                                }
                            } catch (Exception e) {
                                Log.e("BeatVodepAdActivity", "[EXCEPTION] CPC ad => " + e.toString());
                            }
                        }
                    });
                }
            }
        });
    }

    public void onEventMainThread(Events.RemoveRadioAudioCpcDialog e) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm != null) {
            Fragment f = fm.findFragmentByTag("cpc-audio");
            
            // cpc-audio 테그를 가진 dialog 를 제거한다.
            if (f != null) {
                try {
                    // commitAllowingStateLoss lets the removal go through even after the activity
                    // state was saved; any exception is swallowed.
                    fm.beginTransaction().remove(f).commitAllowingStateLoss();
                } catch (Exception e1) {
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoAdPanel != null) {
            if (videoAdPanel.videoAdHelper != null) {
                videoAdPanel.videoAdHelper.destroy();
            }
            // Drops a pending ad click runnable so it cannot fire after the activity is gone.
            videoAdPanel.handler.removeCallbacks(videoAdPanel.adClickRunnable);
        }
        // Cleared only when the destroyed ad screen is the one that played the video.
        if (className.equals(BeatApp.lastVideoAdPlayedActivity)) {
            BeatApp.videoAdPlaying = false;
        }
    }
}
