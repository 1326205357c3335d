/*
 * Renders one ad card and reports to a listener whether it is ready to show. The ad comes either
 * from a stored CPC record or from a NativeAd loaded by placement id. setCpcAd cancels any pending
 * PrepareAdRunnable and posts a new one to the view's queue, so only the latest ad gets prepared.
 * When a placement-id ad fails, the runnable reads the next ad in the chain from the cpc_ads table
 * and feeds it back through setCpcAd. Feedback actions such as "request", "fill" and "click" are
 * sent through RadioService.
 */
package com.valrelor.beat.friend;


import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.helpers.CPCHelper;
import com.valrelor.beat.provider.contents.CpcAdContent;
import com.valrelor.beat.provider.db.tables.CpcAdTable;
import com.valrelor.beat.widgets.CircleImageView;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FeedAdView extends LinearLayout {
    /**
     * Holds what inflate returns with attachToRoot true, which is this view itself. The native ad
     * registers it for interaction.
     */
    View container;
    ImageView ivCpc;
    CircleImageView ivIcon;
    Button btnAction;
    TextView txtTitle;
    TextView txtDescription;
    /**
     * Replaced for every placement-id ad. onAdLoaded compares the ad it receives against this
     * current instance.
     */
    NativeAd nativeAd;
    /**
     * Optional. It is told the view's measured height once a CPC cover image has loaded.
     */
    FeedImageLoadingListener feedImageLoadingListener;

    private TextView txtSponsored;
    /**
     * Keeps the last posted preparation task so setCpcAd can remove it from the queue if a new ad
     * arrives before it runs.
     */
    PrepareAdRunnable prepareAdRunnable;

    /**
     * Prepares the card for one ad on the UI thread. Weak references let the view, ad and listener
     * be collected while the task waits in the queue.
     */
    static final class PrepareAdRunnable implements Runnable {
        final WeakReference<CpcAdContent> cpcAdContentRef;
        final WeakReference<FeedAdView> feedAdViewRef;
        private final WeakReference<OnStateChangeListener> onStateChangeListenerRef;
        boolean exposed;

        public PrepareAdRunnable(FeedAdView feedAdView, CpcAdContent cpcAdContent, OnStateChangeListener onStateChangeListener) {
            exposed = false;
            this.feedAdViewRef = new WeakReference<FeedAdView>(feedAdView);
            this.cpcAdContentRef = new WeakReference<CpcAdContent>(cpcAdContent);
            this.onStateChangeListenerRef = new WeakReference<OnStateChangeListener>(onStateChangeListener);
        }

        @Override
        public final void run() {
            final CpcAdContent cpcAd = cpcAdContentRef.get();
            final OnStateChangeListener stateListener = onStateChangeListenerRef.get();
            final FeedAdView feedAdView = feedAdViewRef.get();
            
            // If any referent has been collected, nothing is shown and the listener is not told.
            if(feedAdView == null || cpcAd == null || stateListener == null) {
                return;
            }
            
            if (cpcAd != null) {
                // An empty placement id means a CPC ad served from its own record. Its fields are
                // bound here and it is reported ready at once, without waiting for the images to
                // load.
                if (TextUtils.isEmpty(cpcAd.getFbPlacementId())) {
                    if (cpcAd == null) {
                        stateListener.onStateChange(false);
                        return;
                    } 
                    
                    ImageLoader.getInstance().displayImage(cpcAd.getCoverUrl(),
                            feedAdView.ivCpc, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri,
                                        View view, Bitmap loadedImage) {
                                    super.onLoadingComplete(imageUri, view, loadedImage);
                                    // Posted so the measured height is read on a later turn of the
                                    // UI queue, not inside the loader callback.
                                    feedAdView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(feedAdView.feedImageLoadingListener != null) {
                                                feedAdView.feedImageLoadingListener.onLoaded(
                                                        feedAdView.getMeasuredHeight());
                                            }
                                        }
                                    });
                                }
                            });
                    ImageLoader.getInstance().displayImage(cpcAd.getIconUrl(), feedAdView.ivIcon);
                    feedAdView.txtTitle.setText(cpcAd.getName());
                    feedAdView.txtDescription.setText(cpcAd.getDescription());

                    String landingTitle = cpcAd.getLandingTitle();
                    // With no landing title the button is hidden, and the landing page can then be
                    // reached only through the icon.
                    if (TextUtils.isEmpty(landingTitle)) {
                        feedAdView.btnAction.setVisibility(GONE);
                    } else {
                        feedAdView.btnAction.setVisibility(VISIBLE);
                        feedAdView.btnAction.setText(landingTitle);
                    }
                    
                    // One listener is shared by the icon and the button. Click feedback is sent
                    // only when CPCHelper reports that the landing page opened.
                    OnClickListener onClickListener = new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (cpcAd != null) {
                                CPCHelper.launchCpcLanding(view.getContext(), 
                                        cpcAd.getLandingUrl(), new CPCHelper.LandingCallback() {
                                    @Override
                                    public void onSuccessLanding() {
                                        feedAdView.sendFeedBack(cpcAd.getRadioAdId(), "click");
                                        return;
                                    }
                                });
                            }
                        }
                    };
                    feedAdView.ivIcon.setOnClickListener(onClickListener);
                    feedAdView.btnAction.setOnClickListener(onClickListener);
                    // adMessage is rendered as HTML. An empty message falls back to the default
                    // sponsored string.
                    if (TextUtils.isEmpty(cpcAd.getAdMessage())) {
                        feedAdView.txtSponsored.setText(R.string.sponsored);
                    } else {
                        feedAdView.txtSponsored.setText(Html.fromHtml(cpcAd.getAdMessage()));
                    }
                    stateListener.onStateChange(true);
                    return;
                } else if (cpcAd != null) {
                    // On the placement-id path, "request" is sent before loading starts; "fill" is
                    // sent only when a complete ad arrives.
                    feedAdView.sendFeedBack(cpcAd.getRadioAdId(), "request");
                    feedAdView.nativeAd = new NativeAd(BeatApp.getInstance(),
                            cpcAd.getFbPlacementId());
                    feedAdView.nativeAd.setAdListener(new AdListener() {
                        @Override
                        public final void onError(Ad fbAd,
                                AdError fbAdError) {
                            new StringBuilder("ad=").append(fbAd)
                                    .append("; error = ")
                                    .append(fbAdError.getErrorCode())
                                    .append(" ")
                                    .append(fbAdError.getErrorMessage());
                            if (cpcAd == null) {
                                Log.w("beat.radio.ad.feed", "CPC ad is null. can't continue.");
                                return;
                            } else if (cpcAd.getNextCpcAdContentId() == null) {
                                Log.w("beat.radio.ad.feed", "FAN network fail, no more ad to try.");
                                stateListener.onStateChange(false);
                                return;
                            } else {
                                Log.w("beat.radio.ad.feed", "FAN network fail, try next ad.");
                                FeedAdView v = feedAdView;
                                CpcAdTable instance = CpcAdTable.i();
                                long nextCpcAdContentId = cpcAd.getNextCpcAdContentId().longValue();
                                // Reads at most one row (limit "1") whose _id equals the next id.
                                Cursor cursor = instance.getDB(false).query("cpc_ads",
                                        CpcAdTable.getColumnNames(),
                                        "_id = " + nextCpcAdContentId, null, 
                                        null, null, null, "1");
                                CpcAdContent cpcAdContent = null;
                                // If no row matches, null goes to setCpcAd. The new runnable then
                                // returns at its null check without telling the listener.
                                if (cursor.moveToFirst()) {
                                    cpcAdContent = new CpcAdContent(cursor);
                                }
                                cursor.close();
                                // The retry goes through setCpcAd, so it is posted again and
                                // replaces any pending preparation.
                                v.setCpcAd(cpcAdContent, stateListener);
                                return;
                            }
                        }

                        @Override
                        public final void onAdLoaded(Ad iFunAd) {
                            // A callback for an ad other than the current nativeAd, such as one
                            // replaced by a retry, falls through to the false report at the end.
                            if (feedAdView.nativeAd != null && iFunAd != null) {
                                if (iFunAd == feedAdView.nativeAd) {
                                    // Both the cover image and the icon are required. An ad
                                    // missing either is reported not ready and gets no "fill"
                                    // feedback.
                                    if (feedAdView.nativeAd.getAdCoverImage() != null && feedAdView.nativeAd.getAdIcon() != null) {
                                        feedAdView.sendFeedBack(cpcAd.getRadioAdId(), "fill");
                                        NativeAd.downloadAndDisplayImage(feedAdView.nativeAd.getAdCoverImage(), feedAdView.ivCpc);
                                        NativeAd.downloadAndDisplayImage(feedAdView.nativeAd.getAdIcon(), feedAdView.ivIcon);
                                        feedAdView.txtTitle.setText(feedAdView.nativeAd.getAdTitle());
                                        feedAdView.txtDescription.setText(feedAdView.nativeAd.getAdBody());
                                        feedAdView.btnAction.setText(feedAdView.nativeAd.getAdCallToAction());
                                        List arrayList = new ArrayList();
                                        arrayList.add(feedAdView.ivIcon);
                                        arrayList.add(feedAdView.btnAction);
                                        // Only the icon and the action button are registered as
                                        // clickable within the container.
                                        feedAdView.nativeAd.registerViewForInteraction(feedAdView.container, arrayList);
                                        stateListener.onStateChange(true);
                                        return;
                                    } else {
                                        stateListener.onStateChange(false);
                                        return;
                                    }
                                }
                            }
                            stateListener.onStateChange(false);
                        }

                        @Override
                        public final void onAdClicked(Ad clickedAd) {
                            // Click feedback is sent only after the radio session id request
                            // succeeds. The returned value itself is not used.
                            RadioService radioService = new RadioService(BeatApp
                                    .getInstance());
                            BeatApp.getInstance()
                                    .then(radioService.getRadioSessionId(),
                                            new CompleteCallback() {
                                                @Override
                                                protected final void onSuccess(
                                                        Object obj) {
                                                    if (cpcAd != null) {
                                                        feedAdView.sendFeedBack(
                                                                cpcAd.getRadioAdId(),
                                                                "click");
                                                    }
                                                }
                                            });
                        }
                    });
                    // loadAd works asynchronously and answers through the listener set above.
                    if (!feedAdView.nativeAd.isAdLoaded()) {
                        feedAdView.nativeAd.loadAd();
                    }
                }
            }
        }
    }
    
    /**
     * The result of the feedback call is ignored, and feedbackAd gets null as its first argument.
     */
    final void sendFeedBack(String adId, String action) {
        RadioService radioService = new RadioService(BeatApp.getInstance());
        BeatApp.getInstance().then(radioService.feedbackAd(null, adId, action),
                new CompleteCallback() {
                    @Override
                    protected final void onSuccess(Object obj) { }
                });
    }

    /**
     * Removing the earlier task first means a quick series of calls prepares only the last ad. A
     * task that has already run is not undone.
     */
    public void setCpcAd(CpcAdContent cpcAdContent, OnStateChangeListener listener) {
        if (this.prepareAdRunnable != null) {
            removeCallbacks(this.prepareAdRunnable);
        }
        this.prepareAdRunnable = new PrepareAdRunnable(this, cpcAdContent, listener);
        post(this.prepareAdRunnable);
    }

    public interface OnStateChangeListener {
        void onStateChange(boolean isReady);
    }

    public FeedAdView(Context context) {
        this(context, null);
    }

    public FeedAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every child view is looked up once here, and PrepareAdRunnable writes to these fields
     * directly.
     */
    public FeedAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        container = LayoutInflater.from(getContext()).inflate(R.layout.widget_feed_ad_view, this, true);
        ivCpc = (ImageView) findViewById(R.id.iv_cpc);
        ivIcon = (CircleImageView) findViewById(R.id.iv_icon);
        txtSponsored = (TextView) findViewById(R.id.txt_sponsored);
        txtTitle = (TextView) findViewById(R.id.txt_title);
        txtDescription = (TextView) findViewById(R.id.txt_description);
        btnAction = (Button) findViewById(R.id.btn_action);
    }

    /**
     * measureHeight is this view's getMeasuredHeight at the moment the posted task runs.
     */
    interface FeedImageLoadingListener {
        void onLoaded(int measureHeight);
    }

    public void setFeedImageLoadingListener(FeedImageLoadingListener feedImageLoadingListener) {
        this.feedImageLoadingListener = feedImageLoadingListener;
    }
}
