/*
 * Shows one radio ad in a full-width dialog fragment anchored to the bottom of the screen. The ad
 * is either a Facebook native ad or an image ad served by the radio API. The static showDialog
 * entry points first get a session id and an ad decision. They then prepare the content, either
 * loading the native ad with up to three retries or downloading the image bitmap, and add the
 * fragment only once that succeeds. onCreateView binds the prepared nativeAd or cpcImage, sizes
 * the panel and wires clicks after a delay. Request, fill, expose or show, and click events are
 * reported through RadioService, with the session id when one is available.
 */
package com.valrelor.beat.dialogs;


import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.helpers.CPCHelper;
import com.valrelor.beat.helpers.ViewSizeHelper;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.services.BeatPlaybackService;
import com.valrelor.beat.utils.BeatUtil;
import com.valrelor.beat.utils.ScreenUtil;
import com.valrelor.beat.widgets.BeatType1Ad;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener for the image and action button of non-native ads.
 */
public final class CpcAdDialog extends BeatDialogFragment implements View.OnClickListener {

    /**
     * Read back from the arguments bundle in onCreate, so it is null until then; the click and
     * feedback paths all check it.
     */
    RadioAd ad;
    View container;
    /**
     * Filled by showDialog's image preload before the fragment is added; if it is null,
     * onCreateView loads the image URL directly instead.
     */
    Bitmap cpcImage;
    /**
     * Set directly on the instance by showDialog rather than passed in the arguments bundle, and
     * may be null, so every use is null-checked.
     */
    BeatType1Ad.Type1AdExternalCallback callback;
    ImageView imagePannel;
    Button btnAction;
    private TextView txtTitle;
    private TextView txtDescription;
    private View sponsoredTextView;
    private View adContentContainer;
    private View btnClose;
    private View imgAdSkipGuide;
    /**
     * Posts the 300 ms native-ad retries and the 1500 ms click-wiring delays.
     */
    Handler handler = new Handler();
    /**
     * Replaced with a new instance on each retry; onAdLoaded accepts a load only from the instance
     * held here.
     */
    NativeAd nativeAd;
    /**
     * Retries left after a failed native load: 3 allows four load attempts in all.
     */
    int retryCount = 3;

    /**
     * Gets the radio session id, asks checkAdNewPolicy for an ad using the playback statistics,
     * and passes any ad it gets to the FragmentManager overload, with the placement as the
     * fragment tag and no callback.
     */
    public static void showDialog(final FragmentActivity activity, final String placement) {
        if (activity == null || TextUtils.isEmpty(placement)) {
            return;
        }
        BeatApp.getInstance().then(new RadioService(activity).getRadioSessionId(), new CompleteCallback<String>() {
            @Override
            protected void onSuccess(String radioSessionId) {
                // With an empty session id, no ad is requested and nothing is shown.
                if (!radioSessionId.isEmpty()) {
                    BeatApp.getInstance().then(new RadioService(activity).checkAdNewPolicy(
                                    radioSessionId,
                                    null,
                                    BeatPlaybackService.getPlayedTime(),
                                    BeatPlaybackService.getTodayPlayedTime(),
                                    BeatPreference.getRadioSkipCount(),
                                    false,
                                    placement),
                            new CompleteCallback<RadioAd>() {
                                @Override
                                protected void onSuccess(RadioAd ad) {
                                    if (ad != null && activity != null) {
                                        FragmentManager fm = activity.getSupportFragmentManager();
                                        if (fm != null) {
                                            showDialog(fm, ad, placement, null);
                                        }
                                    }
                                }
                            });
                }
            }
        });
    }

    /**
     * Builds the fragment but adds it only from prepareCallback.onSuccess, once the ad content is
     * ready; every failure path reports onExposeFail to the callback, if there is one.
     */
    public static void showDialog(final FragmentManager fm, final RadioAd ad, final String tag, final BeatType1Ad.Type1AdExternalCallback callback) {
        if (fm == null || ad == null) {
            return;
        }
        new StringBuilder("showDialog:: ").append(ad.getId());
        final CpcAdDialog fragment = new CpcAdDialog();
        Bundle args = new Bundle();
        args.putParcelable("ad", ad);
        args.putString("tag", tag);
        fragment.setArguments(args);
        fragment.callback = callback;

        BeatType1Ad.Type1AdPrepareCallback prepareCallback = new BeatType1Ad.Type1AdPrepareCallback() {
            @Override
            public void onSuccess(RadioAd ad) {
                try {
                    // Preparation finishes asynchronously, so the manager may have been destroyed
                    // in the meantime.
                    if (fm == null || fm.isDestroyed())  {
                        return;
                    }
                    FragmentTransaction ft = fm.beginTransaction();
                    // Removes any fragment already under this tag, so the same transaction keeps
                    // at most one dialog per tag.
                    if (fm.findFragmentByTag(tag) != null) {
                        ft.remove(fm.findFragmentByTag(tag));
                    }
                    ft.add(fragment, tag);
                    // Allows the commit to go through even after the activity's state has been
                    // saved, where a plain commit would throw IllegalStateException.
                    ft.commitAllowingStateLoss();
                } catch (Exception e) {
                    Log.e("beat.radio.ad.dialog", "CpcAdDialog::showDialog", e);
                    BeatUtil.reportExceptionex(e);
                    if (callback != null) {
                        callback.onExposeFail();
                    }
                }
            }

            @Override
            public void onFailure(RadioAd ad) {
                if (callback != null) {
                    callback.onExposeFail();
                }
            }
        };

        if (ad.isFacebookAd()) {
            final String facebookPlacementId = ad.getFacebookPlacementId();
            final String id = ad.getId();

            // Reports the request with a null session id before loading starts.
            fragment.feedbackForAd(null, id, "request");
            // A one-element holder lets the listener attach itself to the new NativeAd created on
            // each retry.
            final AdListener[] listenerHolder = new AdListener[1];
            listenerHolder[0] = new AdListener() {
                @Override
                public void onError(Ad failedAd, AdError adError) {
                    new StringBuilder("ad error = ").append(adError.getErrorCode()).append(" ").append(adError.getErrorMessage())
                            .append("; retryCount=").append(fragment.retryCount);
                    // Example: errors seen at retryCount 3, 2 and 1 each schedule a new load 300
                    // ms later; a fourth error sees 0 and reports failure.
                    if (fragment.retryCount > 0) {
                        fragment.retryCount--;
                        // Retry with a fresh native ad using the same listener
                        fragment.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new StringBuilder("fb ad retry cause ").append(adError.getErrorMessage());
                                // Replacing fragment.nativeAd means onAdLoaded accepts only a load
                                // from this newest instance.
                                fragment.nativeAd = new NativeAd(BeatApp.getInstance(), facebookPlacementId);
                                fragment.nativeAd.setAdListener(listenerHolder[0]);
                                if (!fragment.nativeAd.isAdLoaded()) {
                                    fragment.nativeAd.loadAd();
                                }
                            }
                        }, 300);
                    } else {
                        prepareCallback.onFailure(ad);
                    }
                }

                @Override
                public void onAdLoaded(Ad loadedAd) {
                    new StringBuilder("ad loaded(prepare); retryCount=").append(fragment.retryCount);
                    // A load reported by an instance that has since been replaced counts as a
                    // failure, not a fill.
                    if (loadedAd != fragment.nativeAd && fragment.nativeAd != null) {
                        prepareCallback.onFailure(ad);
                    } else {
                        fragment.feedbackForAd(null, id, "fill");
                        prepareCallback.onSuccess(ad);
                    }
                }

                @Override
                public void onAdClicked(Ad clickedAd) {
                    // Reports the click with the current session id; fragment.ad is set only after
                    // onCreate, hence the check.
                    BeatApp.getInstance().then(new RadioService(BeatApp.getInstance()).getRadioSessionId(), new CompleteCallback<String>() {
                        @Override
                        protected void onSuccess(@Nullable String result) {
                            if (fragment.ad != null) {
                                fragment.feedbackForAd(result, fragment.ad.getId(), "click");
                            }
                        }
                    });
                    if (fragment.callback != null) {
                        fragment.callback.onAdClicked();
                    }
                    fragment.dismiss();
                }
            };
            // First load attempt; retries reuse the same listener.
            fragment.nativeAd = new NativeAd(BeatApp.getInstance(), facebookPlacementId);
            fragment.nativeAd.setAdListener(listenerHolder[0]);
            if (!fragment.nativeAd.isAdLoaded()) {
                fragment.nativeAd.loadAd();
            }
        } else {
            // Non-native path: a downloaded bitmap is kept in cpcImage, and a failed or cancelled
            // download counts as a preparation failure.
            ImageLoader.getInstance().loadImage(ad.getImageUrl(), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    prepareCallback.onFailure(ad);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    fragment.cpcImage = bitmap;
                    prepareCallback.onSuccess(ad);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    prepareCallback.onFailure(ad);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            ad = arguments.getParcelable("ad");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Untitled, transparent window at the bottom of the screen that does not close on an
        // outside touch.
        final Dialog result = super.onCreateDialog(savedInstanceState);
        result.requestWindowFeature(Window.FEATURE_NO_TITLE);
        result.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        result.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.FILL_HORIZONTAL;
        result.setCanceledOnTouchOutside(false);
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // Fills the screen; FLAG_DIM_BEHIND is set but with a dim amount of 0, so the content
            // behind stays at full brightness.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            lp.dimAmount = 0.0f;
            lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setWindowAnimations(R.style.FadeDialogWindowAnimation);
            window.setAttributes(lp);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final CpcAdDialog fragment = this;
        this.container = inflater.inflate(R.layout.view_instream_da, container, true);
        // Pass touches through to the activity unless this is an audio ad
        this.container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (fragment.ad != null && !fragment.ad.isAudioAd()) {
                    fragment.getActivity().dispatchTouchEvent(motionEvent);
                }
                return true;
            }
        });
        adContentContainer = this.container.findViewById(R.id.widget_instream_da_pannel_contents_container);
        sponsoredTextView = this.container.findViewById(R.id.widget_instream_da_sponsored_text);
        imagePannel = (ImageView) this.container.findViewById(R.id.widget_instream_da_panel_media_display_iv);
        btnClose = this.container.findViewById(R.id.widget_instream_da_close_btn);
        txtTitle = (TextView) this.container.findViewById(R.id.widget_instream_da_panel_desc_title_tv);
        txtDescription = (TextView) this.container.findViewById(R.id.widget_instream_da_panel_desc_detail_tv);
        btnAction = (Button) this.container.findViewById(R.id.widget_instream_da_panel_action_btn);
        imgAdSkipGuide = this.container.findViewById(R.id.image_ad_skip_guide);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.dismiss();
            }
        });
        if (ad != null) {
            // Makes the skip-guide image as wide as a radio track item.
            LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams)imgAdSkipGuide.getLayoutParams();
            imageParams.width = ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_TRACK_ITEM_SIZE") ;
            imgAdSkipGuide.setLayoutParams(imageParams);

            if (ad.isFacebookAd()) {
                // With no loaded native ad there is nothing to show, so the dialog closes at once
                // but still returns its inflated view.
                if (nativeAd == null) {
                    dismissAllowingStateLoss();
                    return this.container;
                } else {
                    NativeAd.downloadAndDisplayImage(nativeAd.getAdCoverImage(), imagePannel);
                    txtTitle.setText(nativeAd.getAdTitle());
                    txtDescription.setText(nativeAd.getAdBody());
                    setBtnActionText(nativeAd.getAdCallToAction());
                    // Registering the button and image hands their clicks to the ad SDK, which
                    // reports them through the onAdClicked listener set up in showDialog.
                    List<View> clickableViews = new ArrayList<>();
                    clickableViews.add(btnAction);
                    clickableViews.add(imagePannel);
                    final List<View> clickableViews2 = clickableViews;
                    // Register the action button and image to listen for clicks.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (fragment.nativeAd != null && fragment.container != null) {
                                fragment.nativeAd.registerViewForInteraction(fragment.container, clickableViews2);
                            }
                        }
                    }, 1500);
                }
            } else {
                if (cpcImage != null) {
                    imagePannel.setImageBitmap(cpcImage);
                } else {
                    ImageLoader.getInstance().displayImage(ad.getImageUrl(), imagePannel);
                }
                txtTitle.setText(ad.getName());
                txtDescription.setText(ad.getDescription());
                setBtnActionText(ad.getLandingTitle());
                // Taps on the image or button do nothing during the first 1.5 s, because their
                // listeners are attached only after this delay.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (fragment.imagePannel != null) {
                            fragment.imagePannel.setOnClickListener(fragment);
                        }
                        if (fragment.btnAction != null) {
                            fragment.btnAction.setOnClickListener(fragment);
                        }
                    }
                }, 1500);
            }
            // Reached only once content has been bound; the early return for a missing native ad
            // skips it.
            if (callback != null) {
                callback.onExposeSuccess();
            }

            // Audio ads report a show event and all other ads an expose event.
            if (ad.isAudioAd()) {
                sendFeedBack("show");
            } else {
                sendFeedBack("expose");
            }


            // Fades the sponsored label in and out with alpha: 1 run plus 5 reversed repeats gives
            // six 800 ms passes, about 4.8 s in all.
            ObjectAnimator animator= ObjectAnimator.ofFloat(sponsoredTextView,
                    "alpha",0,1);
            animator.setRepeatMode(Animation.REVERSE);
            animator.setRepeatCount(5);
            animator.setDuration(800);
            animator.start();
        }
        // Any negative configured size falls back to values computed from the screen size.
        int height = ViewSizeHelper.getInstance().getValue("INSTREAM_DA_HEIGHT");
        int width = ViewSizeHelper.getInstance().getValue("INSTREAM_DA_WIDTH");
        int closeBtnRightMargin = ViewSizeHelper.getInstance().getValue("INSTREAM_DA_CLOSE_BTN_RIGHT_MARGIN");
        int closeBtnBottomMargin = ViewSizeHelper.getInstance().getValue("INSTREAM_DA_CLOSE_BTN_BOTTOM_MARGIN");
        if (height < 0 || width < 0 || closeBtnRightMargin < 0 || closeBtnBottomMargin < 0) {
            Point point = ScreenUtil.getDisplaySize();
            // Example: on a 1080x1920 screen, height is 921 (1920*0.48=921.6) and width is 1059
            // (921*1.15=1059.15); the close margin becomes (1080-1059)/2=10, minus 18 dp in
            // pixels, plus twice the side padding.
            height = (int) (point.y * 0.48);
            width = (int) (height * 1.15);
            int playButtonPadding = ScreenUtil.toPx(18);
            closeBtnRightMargin = ((point.x - width) / 2) - playButtonPadding + (int) (getResources().getDimension(R.dimen.widget_floating_ad_panel_side_padding) * 2);
            // A negative bottom margin moves the close button 38 dp past the edge it is aligned
            // to.
            closeBtnBottomMargin = -ScreenUtil.toPx(38);
        }
        RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) adContentContainer.getLayoutParams();
        buttonParams.width = width;
        buttonParams.height = height;

        RelativeLayout.LayoutParams closeButtonParams = (RelativeLayout.LayoutParams) btnClose.getLayoutParams();
        closeButtonParams.rightMargin = closeBtnRightMargin;
        closeButtonParams.bottomMargin = closeBtnBottomMargin;


        adContentContainer.setLayoutParams(buttonParams);
        btnClose.setLayoutParams(closeButtonParams);

        return this.container;
    }

    /**
     * Fire-and-forget: the result is ignored, and sessionId may be null when no session is known.
     */
    void feedbackForAd(String sessionId, String adId, String eventStr) {
        BeatApp.getInstance().then(new RadioService(BeatApp.getInstance()).feedbackAd(sessionId, adId, eventStr), new CompleteCallback<Void>() {
            @Override
            protected void onSuccess(Void aVoid) {
            }
        });
    }

    /**
     * With no ad, a click just dismisses; otherwise onAdClicked fires at once, while the click
     * feedback and the dismiss wait for onSuccessLanding.
     */
    @Override
    public void onClick(View view) {
        if (this.ad == null) {
            dismiss();
        } else {
            CPCHelper.launchCpcLanding(view.getContext(), this.ad.getLandingUrl(), new CPCHelper.LandingCallback() {
                @Override
                public void onSuccessLanding() {
                    BeatApp.getInstance().then(new RadioService(BeatApp.getInstance()).getRadioSessionId(), new CompleteCallback<String>() {
                        @Override
                        protected void onSuccess(@Nullable String result) {
                            if (ad != null) {
                                feedbackForAd(result, ad.getId(), "click");
                            }
                        }

                        // If the session lookup fails, the click is still reported, without a
                        // session id.
                        @Override
                        protected void onError(Throwable throwable) {
                            if (ad != null) {
                                feedbackForAd(null, ad.getId(), "click");
                            }
                        }
                    });
                    dismiss();
                }
            });
            if (callback != null) {
                callback.onAdClicked();
            }
        }
    }

    /**
     * On a failed session lookup, only request and fill are still sent; expose or show is then
     * dropped, so a failed lookup for "expose" sends nothing.
     */
    private void sendFeedBack(final String type) {
        if (ad == null) {
            return ;
        }
        final CpcAdDialog fragment = this;
        BeatApp.getInstance().then(new RadioService(BeatApp.getInstance()).getRadioSessionId(), new CompleteCallback<String>() {
            @Override
            protected void onSuccess(@Nullable String result) {
                fragment.feedbackForAd(result, fragment.ad.getId(), type);
            }

            @Override
            protected void onError(Throwable throwable) {
                if ("request".equals(type) || "fill".equals(type)) {
                    fragment.feedbackForAd(null, fragment.ad.getId(), type);
                }
            }
        });
    }

    /**
     * A null or empty label hides the action button instead of showing it blank.
     */
    private void setBtnActionText(String text) {
        if (TextUtils.isEmpty(text)) {
            btnAction.setVisibility(View.GONE);
        } else {
            btnAction.setVisibility(View.VISIBLE);
            btnAction.setText(text);
        }
    }
}
