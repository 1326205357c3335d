/*
 * Shows a full-screen video ad over the radio screen and runs it through one of five player
 * helpers. Each helper is picked by the ad's type, built lazily and then cached. A VideoAdEvent of
 * type 0 sets up the panel for one ad: its placement count, heart-cost skip policy, text, visible
 * sub-panel and helper. The helper then reports playback back through SimpleOnPlayingListener
 * callbacks, which drive the seek bar, the play button, the skip countdown and the count of ads
 * shown. A type 1 event, an ad error, a confirmed skip or a landing click ends the ad. The panel
 * registers on EventBus only while attached to a window.
 */
package com.valrelor.beat.widgets;


import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.dialogs.RadioAdForecastDialog;
import com.valrelor.beat.helpers.CPCHelper;
import com.valrelor.beat.helpers.video.AbstractVideoAdHelper;
import com.valrelor.beat.helpers.video.DawinVideoAdHelper;
import com.valrelor.beat.helpers.video.GoogleAdxVideoAdHelper;
import com.valrelor.beat.helpers.video.MezzoMediaVideoAdHelper;
import com.valrelor.beat.helpers.video.PrismVideoAdHelper;
import com.valrelor.beat.helpers.video.YoutubeVideoAdHelper;
import com.valrelor.beat.services.impl.context.RadioPlayContext;
import com.valrelor.beat.utils.ScreenObserver;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Map;

public class VideoAdPanel extends FrameLayout {
    /**
     * Created when the view is constructed, so it posts to that thread's looper; it runs
     * adClickRunnable, and detaching removes any pending post.
     */
    public Handler handler = new Handler();

    private RelativeLayout mezzoAdPanel;
    private RelativeLayout adxAdPanel;
    private RelativeLayout youtubeAdPanel;
    private RelativeLayout prismAdPanel;
    private RelativeLayout dawinAdPanel;
    private TextView sponsoredTV;
    public ImageView mediaPlaceHolder;
    ImageView playBtn;
    private LinearLayout adDescriptionContainer;
    private LinearLayout adSkipCheckContainer;
    private Button skipAdOk;
    private Button skipAdCancel;
    public TextView adTitleTv;
    public TextView adDescriptionTv;
    public ProgressBar adSeekBar;
    private TextView adShowDetailTv;
    private TextView adSkipSecondTv;
    private TextView adSkipTv;
    private TextView skipDescTv;
    private LinearLayout bottomInfoContainer;

    /**
     * The constructor casts the given Context to BeatActivity, so this panel can only be inflated
     * inside a BeatActivity; any other context throws ClassCastException.
     */
    private BeatActivity context;
    /**
     * Number of ads that must finish before listening is unlocked. Only a "radio_entrance" ad with
     * a positive required count sets it; ads with any other placement reset it to 0.
     */
    private int requiredCount;
    /**
     * Incremented in SimpleOnPlayingListener.onStop and reset to 0 when a new required count is
     * set. Together with requiredCount it decides whether another ad must play, e.g. requiredCount
     * 3 and shownAdCount 1 leaves 2.
     */
    private int shownAdCount;
    // skip cost in hearts, keyed by the second after which it applies
    private SparseArray<Integer> adSkipHeartCosts;
    /**
     * Reset to false for every ad and set only from the skip policy's "allowed" entry; while it is
     * false the skip controls stay hidden.
     */
    private boolean skipAllowed;

    /**
     * The helper for the ad now playing. It is one of the five cached helpers below, and
     * resumePausedAd compares it by identity to pick which one to resume.
     */
    public AbstractVideoAdHelper videoAdHelper;
    /**
     * Read when a helper is first built, so it must be set before the first ad of each type; a
     * helper that already exists keeps the height it was built with.
     */
    public int videoHeight;
    /**
     * Passed to the YouTube helper when that helper is created, so it must be assigned before the
     * first YouTube ad arrives.
     */
    public FragmentManager fragmentManager;

    private YoutubeVideoAdHelper youtubeVideoAdHelper = null;
    private MezzoMediaVideoAdHelper mezzoMediaVideoAdHelper = null;
    private GoogleAdxVideoAdHelper googleAdxVideoAdHelper = null;
    private PrismVideoAdHelper prismVideoAdHelper = null;
    DawinVideoAdHelper dawinVideoAdHelper = null;

    /**
     * Playback position in whole seconds, updated by each onPlaying callback and sent with the
     * skip feedback request.
     */
    int adPlayTime = 0;
    /**
     * Heart cost shown for the last skip threshold reached, with -1 meaning none yet. It is reset
     * for every ad, and onPlayingBySecond falls back to it when no threshold applies.
     */
    private int lastCost = -1;

    public VideoAdPanel(Context context) {
        this(context, null);
    }

    public VideoAdPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The layout is inflated with attachToRoot true, so the returned view is this panel and every
     * findViewById below searches its children.
     */
    public VideoAdPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = (BeatActivity) context;

        View view = LayoutInflater.from(this.context).inflate(R.layout.widget_video_ad_panel, this, true);

        // Returning true consumes every touch, so taps never reach the screen beneath the ad;
        // child views with their own click listeners still get their clicks first.
        setOnTouchListener(new OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                // consume all touches on the panel
                return true;
            }
        });
        mezzoAdPanel = (RelativeLayout) view.findViewById(R.id.mezzo_ad_panel);
        adxAdPanel = (RelativeLayout) view.findViewById(R.id.adx_ad_panel);
        youtubeAdPanel = (RelativeLayout) view.findViewById(R.id.youtube_ad_panel);
        prismAdPanel = (RelativeLayout) view.findViewById(R.id.prism_ad_panel);
        dawinAdPanel = (RelativeLayout) view.findViewById(R.id.dawin_ad_panel);
        sponsoredTV = (TextView) view.findViewById(R.id.widget_video_ad_panel_sponsored_text);
        mediaPlaceHolder = (ImageView) view.findViewById(R.id.widget_video_ad_panel_placeholder_iv);
        playBtn = (ImageView) view.findViewById(R.id.ad_play_btn);
        adDescriptionContainer = (LinearLayout) view.findViewById(R.id.widget_video_ad_panel_desc_container);
        adSkipCheckContainer = (LinearLayout) view.findViewById(R.id.widget_video_ad_panel_ad_skip_check_container);
        skipAdOk = (Button) view.findViewById(R.id.widget_video_ad_panel_video_ok_to_skip_btn);
        skipAdCancel = (Button) view.findViewById(R.id.widget_video_ad_panel_video_cancel_to_skip_btn);
        adTitleTv = (TextView) view.findViewById(R.id.widget_video_ad_panel_desc_title_tv);
        adDescriptionTv = (TextView) view.findViewById(R.id.widget_video_ad_panel_desc_detail_tv);
        adSeekBar = (ProgressBar) view.findViewById(R.id.widget_video_ad_panel_desc_seek_bar);
        adShowDetailTv = (TextView) view.findViewById(R.id.widget_video_ad_panel_desc_video_ad_show_detail_tv);
        adSkipSecondTv = (TextView) view.findViewById(R.id.widget_video_ad_panel_ad_skip_second_tv);
        adSkipTv = (TextView) view.findViewById(R.id.widget_video_ad_panel_desc_video_ad_skip_tv);
        skipDescTv = (TextView) view.findViewById(R.id.widget_video_ad_panel_skip_desc_tv);
        bottomInfoContainer = (LinearLayout) view.findViewById(R.id.widget_video_ad_panel_bottom_info_container);

        // The skip link swaps the ad description for the confirm/cancel row; cancel swaps it back.
        // Each new ad resets both containers to the description state.
        adSkipTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                adDescriptionContainer.setVisibility(View.INVISIBLE);
                adSkipCheckContainer.setVisibility(View.VISIBLE);
            }
        });

        skipAdCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                adDescriptionContainer.setVisibility(View.VISIBLE);
                adSkipCheckContainer.setVisibility(View.INVISIBLE);
            }
        });

        // Shows the "show detail" link. It is posted from the YouTube helper's onPrepare and
        // removed in onDetachedFromWindow.
        adClickRunnable = new Runnable() {
            @Override
            public void run() {
                if (adShowDetailTv != null) {
                    adShowDetailTv.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    /**
     * Registration is tied to the window, so a detached panel gets no ad events and holds no
     * EventBus reference.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
        handler.removeCallbacks(adClickRunnable);
    }

    /**
     * Type 0 starts showing event.getAd(); type 1 hides the panel and stops the current helper.
     * Type 0 is ignored unless the activity's showing flag is set.
     */
    public void onEventMainThread(Events.VideoAdEvent event) {
        if (event.getType() == 0) {
            if (context.showing) {
                EventBus.getDefault().post(new Events.ChannelDaOnOffEvent(Events.ChannelDaOnOffEvent.VISIBILITY.CLOSE, true));

                // The most recently shown activity may be null. Every step that uses it below
                // checks for that, and a null activity is recorded as "".
                BeatActivity act = ScreenObserver.getRecentShownActivity();
                RadioAdForecastDialog.closeDialog(act);

                BeatApp.lastVideoAdPlayedActivity = (act == null) ? "" : act.getLocalClassName();

                // detach credit and heart dialogs that may be open
                if (act != null) {
                    FragmentManager fm = act.getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();

                    // These tagged dialogs are detached, not removed, so they are not drawn over
                    // the ad while they stay in the fragment manager.
                    String[] tags = {"remained_credit_dialog", "remained_heart_dialog","charge_credit_by_heart", "unlock_full_listening"};
                    for (String tag : tags) {
                        if (fm.findFragmentByTag(tag) != null)
                            ft.detach(fm.findFragmentByTag(tag));
                    }
                    // commitAllowingStateLoss lets this run even after the activity has saved its
                    // state, where a plain commit would throw IllegalStateException.
                    ft.commitAllowingStateLoss();
                }

                setVisibility(View.VISIBLE);
                final RadioAd ad = event.getAd();
                final String radioSessionId = event.getRadioSessionId();
                RadioPlayContext radioPlayContext = event.getRadioPlayContext();
                // A null ad still makes the panel visible but configures and plays nothing.
                if (ad != null) {
                    // An entrance ad with a required count of 0 keeps the current requiredCount
                    // and shownAdCount, so a sequence already under way goes on; a positive count
                    // starts a new one.
                    if ("radio_entrance".equals(ad.getPlacement())) {
                        if (ad.getRequiredCount() > 0) {
                            requiredCount = ad.getRequiredCount();
                            shownAdCount = 0;
                        }
                    } else {
                        requiredCount = 0;
                    }

                    // The skip state is rebuilt for every ad, so no cost or permission carries
                    // over from the previous ad.
                    skipAllowed = false;
                    lastCost = -1;
                    adSkipHeartCosts = new SparseArray<Integer>();

                    // The expected shape is a "hearts" list of maps holding integer "after"
                    // seconds and "heart" costs, plus an "allowed" flag. Entries missing a key or
                    // holding non-Integer values are dropped, and a repeated "after" keeps the
                    // last cost given.
                    Map<String, Object> skipPolicy = ad.getSkipPolicy();
                    if (null != skipPolicy) {
                        if (skipPolicy.containsKey("hearts")) {
                            Object val = skipPolicy.get("hearts");
                            if (null != val) {
                                @SuppressWarnings("unchecked")
                                List<Map<String, Object>> hearts = (List<Map<String, Object>>) val;
                                for (Map<String, Object> heartPolicy : hearts) {
                                    if (heartPolicy.containsKey("after") && heartPolicy.containsKey("heart")) {
                                        Object after = heartPolicy.get("after");
                                        Object heart = heartPolicy.get("heart");
                                        if (after instanceof Integer && heart instanceof Integer) {
                                            adSkipHeartCosts.put((Integer)after, (Integer)heart);
                                        }
                                    }
                                }
                            }
                        }
                        if (skipPolicy.containsKey("allowed")) {
                            Object val = skipPolicy.get("allowed");
                            if (null != val) {
                                skipAllowed = (Boolean) val;
                            }
                        }
                    }
                    
                    
                    // The adx, prism and dawin ad types hide the bottom row holding the title,
                    // description and skip controls; the other types show it.
                    if (ad.isAdxVideoAd() || ad.isPrismVideoAd() || ad.isDawinVideoAd()) {
                        bottomInfoContainer.setVisibility(View.GONE);
                    } else {
                        bottomInfoContainer.setVisibility(View.VISIBLE);
                    }

                    if (!TextUtils.isEmpty(ad.getAdMessage())) {
                        sponsoredTV.setText(Html.fromHtml(ad.getAdMessage()));
                    } else if ("radio_entrance".equals(ad.getPlacement()) && requiredCount > 0) {
                        // An empty ad message on an entrance ad falls back to a text with the
                        // number of ads left; for example requiredCount 3 and shownAdCount 1
                        // formats 2.
                        Spanned adText = Html.fromHtml(context.getString(R.string.need_to_consume_video_ad_to_listen_music, requiredCount - shownAdCount));
                        sponsoredTV.setText(adText);
                    } else {
                        sponsoredTV.setText(R.string.sponsored);
                    }

                    mezzoAdPanel.setVisibility(VISIBLE);
                    adDescriptionContainer.setVisibility(VISIBLE);
                    adSkipCheckContainer.setVisibility(INVISIBLE);

                    // All five sub-panels are hidden first, so only the one chosen by the ad type
                    // below ends up visible.
                    mezzoAdPanel.setVisibility(GONE);
                    adxAdPanel.setVisibility(GONE);
                    youtubeAdPanel.setVisibility(GONE);
                    prismAdPanel.setVisibility(GONE);
                    dawinAdPanel.setVisibility(GONE);

                    // The type checks run in order and the last branch takes every ad not matched
                    // above, so any unmatched type is played by the dawin helper.
                    if (ad.isMezzoVideoAd()) {
                        mezzoAdPanel.setVisibility(VISIBLE);
                        initAdDescription(ad);
                        if (mezzoMediaVideoAdHelper == null) {
                            initializeMezzo();
                        }

                        videoAdHelper = mezzoMediaVideoAdHelper;

                    } else if (ad.isAdxVideoAd()) {
                        adxAdPanel.setVisibility(VISIBLE);
                        if(googleAdxVideoAdHelper == null) {
                            initializeGoogleAdx();
                        }
                        videoAdHelper = googleAdxVideoAdHelper;

                    } else if (ad.isYoutubeVideoAd()) {
                        initAdDescription(ad);
                        youtubeAdPanel.setVisibility(VISIBLE);
                        if(youtubeVideoAdHelper == null) {
                            initializeYoutube();
                        }
                        videoAdHelper = youtubeVideoAdHelper;

                    } else if (ad.isPrismVideoAd()) {
                        prismAdPanel.setVisibility(VISIBLE);
                        initAdDescription(ad);
                        if (prismVideoAdHelper == null) {
                            initializePrism();
                        }
                        videoAdHelper = prismVideoAdHelper;
                    } else {
                        dawinAdPanel.setVisibility(VISIBLE);
                        initAdDescription(ad);
                        if (dawinVideoAdHelper == null) {
                            // Built only on the first dawin ad and reused afterwards. Its
                            // callbacks turn milliseconds into whole seconds, e.g. 12,750 ms gives
                            // 12, for both adPlayTime and the seek bar.
                            dawinVideoAdHelper = new DawinVideoAdHelper(context, dawinAdPanel, videoHeight, new SimpleOnPlayingListener() {
                                public void onPrepare() {
                                    adSeekBar.setProgress(0);
                                    adSeekBar.setMax(0);
                                    playBtn.setVisibility(View.GONE);
                                }

                                public void onPlaying(long currentPosition, long duration) {
                                    int currentSecond = (int) currentPosition/1000;
                                    int durationSecond = (int) duration/1000;
                                    adPlayTime = currentSecond;
                                    adSeekBar.setProgress(currentSecond);
                                    adSeekBar.setMax(durationSecond);
                                }

                                public void onPausePlayer() {
                                    playBtn.setVisibility(View.VISIBLE);
                                }
                            });

                            // Sets the same play-button listener as initializeGoogleAdx. Whichever
                            // was set last, resumePausedAd resumes the helper that is current.
                            playBtn.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    playBtn.setVisibility(View.INVISIBLE);
                                    resumePausedAd();
                                }
                            });
                        }
                        videoAdHelper = dawinVideoAdHelper;
                    }

                    // The placeholder is set even when nothing plays. Playback starts only when
                    // both the session id and the play context are non-null; otherwise the panel
                    // stays up without an ad playing.
                    videoAdHelper.setPlaceHolderView(mediaPlaceHolder);
                    if (null != radioSessionId && null != radioPlayContext) {
                        videoAdHelper.play(radioSessionId, radioPlayContext, ad);
                    }

                    // Rebound for every ad so that the confirm button captures this ad and session
                    // id.
                    skipAdOk.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Sends the skip feedback with the seconds played so far. The callback
                            // result is an Integer: negative means failure, and any other value is
                            // the number of hearts used.
                            AbstractVideoAdHelper.feedbackForAdSkip(radioSessionId, ad.getId(), ad.getGroupId(), adPlayTime, new CompleteCallback() {
                                @Override
                                protected void onSuccess(Object result) {
                                    int cost = 0;
                                    // A result of -240 selects the shortage message and any other
                                    // negative result the generic one. Failures keep the ad
                                    // running, and the helper is still told with a cost of 0.
                                    if ((Integer) result < 0) {
                                        if ((Integer) result == -240) {
                                            BeatToastDialog.showError(getResources().getString(R.string.txt_radio_ad_forecast_shortage));
                                        } else {
                                            BeatToastDialog.showError(getResources().getString(R.string.skip_error_normal));
                                        }
                                    } else {
                                        BeatToastDialog.showToast(String.format(getResources().getString(R.string.used_n_heart), result));
                                        stopWithErrorFlag(false);
                                        cost = (Integer) result;
                                    }
                                    videoAdHelper.onSkipBtnClicked(cost);

                                }
                            });
                        }
                    });
                }
            }
        } else if (event.getType() == 1) {
            // Hides the panel first and only then stops a helper if one was ever chosen.
            setVisibility(GONE);
            if (videoAdHelper != null) {
                videoAdHelper.stop();
            }
        }
    }

    /**
     * A video ad that cannot be played ends: the panel goes, and the radio, stopped for the ad,
     * is not asked to play again.
     */
    public void onEventMainThread(Events.VideoAdErrorFinished event) {
        // Sends itself a synthetic type 1 event with a null ad, so an ad error goes through the
        // same hide-and-stop path.
        onEventMainThread(new Events.VideoAdEvent(null, null, null, 1));
    }

    /**
     * Fills the title and description and binds the detail link for this ad. The adx branch skips
     * this, so its texts and link stay as the previous ad left them.
     */
    private void initAdDescription(final RadioAd ad) {
        adTitleTv.setText(ad.getName());
        adDescriptionTv.setText(ad.getDescription());

        // Does nothing when the ad has no landing URL. Otherwise it clears the global playing flag
        // before opening the landing page.
        OnClickListener listener = new OnClickListener() {
            @Override public void onClick(View v) {
                if (ad != null && !TextUtils.isEmpty(ad.getLandingUrl())) {
                    BeatApp.videoAdPlaying = false;
                    CPCHelper.launchCpcLanding(v.getContext(), ad.getLandingUrl(), new CPCHelper.LandingCallback() {
                        @Override
                        public void onSuccessLanding() {
                            final RadioService rs = new RadioService(BeatApp.getInstance());
                            // The click is reported only after the landing succeeds and a radio
                            // session id has been fetched. Only a successful report ends the ad
                            // and hands playback back to the radio.
                            BeatApp.getInstance().then(rs.getRadioSessionId(), new CompleteCallback() {
                                @Override
                                protected void onSuccess(Object result) {
                                    final String radioSessionId = (String) result;
                                    BeatApp.getInstance().then(rs.feedbackAd(radioSessionId, ad.getId(), ad.getGroupId(), "click"), new CompleteCallback() {
                                        @Override
                                        protected void onSuccess(Object result) {
                                            stopWithErrorFlag(false);
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            }
        };

        // Only the "show detail" link opens the landing page; the title and description are not
        // clickable.
        adShowDetailTv.setOnClickListener(listener);
    }

    /**
     * Replaces any existing adx helper and rebinds the play button to resume the paused ad.
     * onPrepare hides the button and onPausePlayer shows it again.
     */
    public void initializeGoogleAdx() {
        googleAdxVideoAdHelper = new GoogleAdxVideoAdHelper(context, adxAdPanel, videoHeight, new SimpleOnPlayingListener() {

            public void onPrepare() {
                adSeekBar.setProgress(0);
                adSeekBar.setMax(0);
                playBtn.setVisibility(View.GONE);
            }
            
            // The int cast binds to currentPosition before the division, so the seconds are a
            // truncated whole number, e.g. 59,999 ms gives 59.
            public void onPlaying(long currentPosition, long duration) {
                int currentSecond = (int) currentPosition/1000;
                int durationSecond = (int) duration/1000;
                adPlayTime = currentSecond;
                adSeekBar.setProgress(currentSecond);
                adSeekBar.setMax(durationSecond);
            }

            public void onPausePlayer() {
                playBtn.setVisibility(View.VISIBLE);
            }
        });

        playBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                playBtn.setVisibility(View.INVISIBLE);
                resumePausedAd();
            }
        });
    }

    /**
     * Only the adx and dawin helpers can be resumed from the play button; for any other current
     * helper a tap only hides the button.
     */
    private void resumePausedAd() {
        if (videoAdHelper == googleAdxVideoAdHelper) {
            googleAdxVideoAdHelper.resume();
        } else if (videoAdHelper == dawinVideoAdHelper) {
            dawinVideoAdHelper.resume();
        }
    }

    /**
     * Unlike the adx and dawin setups, this one binds no play-button listener, so onPausePlayer
     * only shows the button.
     */
    public void initializePrism() {
        prismVideoAdHelper = new PrismVideoAdHelper(context, prismAdPanel, videoHeight, new SimpleOnPlayingListener() {

            public void onPrepare() {
                adSeekBar.setProgress(0);
                adSeekBar.setMax(0);
                playBtn.setVisibility(View.GONE);
            }

            public void onPlaying(long currentPosition, long duration) {
                int currentSecond = (int) currentPosition / 1000;
                int durationSecond = (int) duration / 1000;
                adPlayTime = currentSecond;
                adSeekBar.setProgress(currentSecond);
                adSeekBar.setMax(durationSecond);
            }

            public void onPausePlayer() {
                playBtn.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Assigned in the constructor; initializeYoutube posts it and onDetachedFromWindow removes it.
     */
    public Runnable adClickRunnable;

    /**
     * The YouTube helper receives the panel's resource id and fragmentManager instead of a view.
     * It alone overrides onPlayingBySecond, so only YouTube ads show skip costs and a countdown.
     */
    public void initializeYoutube() {
        youtubeVideoAdHelper = new YoutubeVideoAdHelper(context, R.id.youtube_ad_panel, fragmentManager, new SimpleOnPlayingListener() {
            public void onPrepare() {
                adSeekBar.setProgress(0);
                adSeekBar.setMax(0);
                playBtn.setVisibility(View.GONE);
                // Posting with zero delay runs the runnable on a later pass of the handler's
                // looper, not inside onPrepare itself.
                handler.postDelayed(adClickRunnable, 0L);
            }

            public void onPlaying(long currentPosition, long duration) {
                int currentSecond = (int) currentPosition / 1000;
                int durationSecond = (int) duration / 1000;
                adPlayTime = currentSecond;
                adSeekBar.setProgress(currentSecond);
                adSeekBar.setMax(durationSecond);
            }

            // Called once per second to refresh the skip controls from the cost table and the
            // elapsed seconds.
            @Override
            public void onPlayingBySecond(long currentPosition, long duration) {
                int currentSecond = Math.round(currentPosition/1000);
                int durationSecond = Math.round(duration/1000);

                // The skip controls appear only when the policy allowed skipping and listed at
                // least one heart cost; otherwise both views are hidden.
                if (skipAllowed && adSkipHeartCosts != null && adSkipHeartCosts.size() != 0) {
                    adSkipSecondTv.setVisibility(VISIBLE);
                    adSkipTv.setVisibility(VISIBLE);
                    Resources res = getResources();
                    int max = -1;
                    int cost = lastCost;
                    // SparseArray keys are kept in ascending order, so the loop ends holding the
                    // largest threshold already passed. For example, with {5:2, 15:1} at second 10
                    // the threshold is 5, and the cost is 2 hearts.
                    for (int i=0; i<adSkipHeartCosts.size(); i++) {
                        int after = adSkipHeartCosts.keyAt(i);
                        if (currentSecond >= after)
                                max = after;
                    }
                    // Before the first threshold max stays -1, and cost keeps lastCost, which is
                    // -1 for a new ad, so the controls are hidden.
                    if (max != -1) {
                        cost = adSkipHeartCosts.get(max, lastCost);
                        lastCost = cost;
                    }
                    // The countdown runs against at most 30 seconds. For a 45 s ad at second 10,
                    // maxTime is 30 and the label shows 20; for a 20 s ad at second 10, it shows
                    // 10.
                    int maxTime = Math.min(durationSecond, 30);

                    // A cost of 0 offers a free skip with the grey style and no countdown. A
                    // negative cost hides the controls, and a positive cost shows the heart count
                    // with the blue style and the countdown.
                    if (cost == 0) {
                        skipDescTv.setText(res.getString(R.string.skip_with_no_hearts));
                        adSkipTv.setText(res.getString(R.string.skip_with_no_hearts_short));
                        adSkipTv.setTextColor(res.getColor(R.color.beat_ash_gray_second));
                        adSkipTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_skip_g, 0);
                        adSkipSecondTv.setVisibility(GONE);
                    } else if (cost < 0) {
                        adSkipSecondTv.setVisibility(GONE);
                        adSkipTv.setVisibility(GONE);
                    } else {
                        skipDescTv.setText(String.format(res.getString(R.string.skip_with_n_heart), cost));
                        adSkipTv.setText(String.format(res.getString(R.string.skip_with_n_heart_short), cost));
                        adSkipTv.setTextColor(res.getColor(R.color.beat_blue_ninth));
                        adSkipTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_skip_b, 0);
                        adSkipSecondTv.setVisibility(VISIBLE);
                        adSkipSecondTv.setText(String.valueOf(maxTime-currentSecond));
                    }
                } else {
                    adSkipSecondTv.setVisibility(GONE);
                    adSkipTv.setVisibility(GONE);
                }
            }

            // Left empty, so YouTube ads never show the resume button.
            public void onPausePlayer() {
            }
        });
    }

    /**
     * Built with a null listener, so mezzo playback never updates the seek bar or the skip state
     * through the callbacks above. The height is set as a field after construction instead.
     */
    public void initializeMezzo() {
        mezzoMediaVideoAdHelper = new MezzoMediaVideoAdHelper(context, mezzoAdPanel, null);
        mezzoMediaVideoAdHelper.videoHeight = videoHeight;
    }

    /**
     * Always hands playback back to the radio with false, whatever isError is.
     */
    public final void stopWithErrorFlag(boolean isError) {
        if (videoAdHelper != null) {
            videoAdHelper.recoverRadioPlayWithFlag(false);
        }
    }

    /**
     * Base for every listener in this panel. onStop and shouldPlayNextAdToEarnCredit are final, so
     * every helper shares the same count of ads shown and the same rule for playing the next ad.
     */
    public abstract class SimpleOnPlayingListener implements AbstractVideoAdHelper.OnPlayingListener {
        public void onPrepare() {}
        public void onPlaying(long currentPosition, long duration) {}
        @Override public void onPlayingBySecond(long currentPosition, long duration) {}
        public void onPausePlayer() {}
        /**
         * Counts the finished ad and clears the prism and adx layouts, whichever helper stopped,
         * so the next ad of those types starts from an empty panel.
         */
        @Override public final void onStop() {
            shownAdCount++;
            if (prismVideoAdHelper != null) {
                prismVideoAdHelper.initPrismLayout();
            }
            if (adxAdPanel != null) {
                adxAdPanel.removeAllViews();
            }
        }
        /**
         * True while a required count is set and not yet reached; for example requiredCount 3
         * gives true after 1 or 2 stops and false after the third.
         */
        @Override
        public final boolean shouldPlayNextAdToEarnCredit() {
            return requiredCount > 0 && shownAdCount < requiredCount;
        }
    }
}
