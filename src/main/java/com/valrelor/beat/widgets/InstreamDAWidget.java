/*
 * Shows a full-panel sponsored ad over the player and reports request, fill, expose, show and
 * click feedback to the radio service. The ad is either a Facebook native ad or an ad whose image
 * is fetched by URL. show() prepares the ad asynchronously, moving along the ad's next-ad chain on
 * failure, then posts a ShowInstreamDARunnable that fills the panel, slides it in and wires click
 * handling one second later. hide() and _dismiss() slide the panel back out and leave it
 * INVISIBLE. The fields nativeAd, adImage and showRequest carry state from show() into the
 * runnable, and resume gates Facebook requests and expose feedback.
 */
package com.valrelor.beat.widgets;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.helpers.CPCHelper;
import com.valrelor.beat.helpers.ViewSizeHelper;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.utils.AnimUtil;
import com.valrelor.beat.utils.BeatUtil;
import com.valrelor.beat.utils.ScreenUtil;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;


import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * The panel layout is inflated into this FrameLayout itself, and the frame's own background is the
 * dim layer behind the ad, switched between a solid color and a gradient depending on whether the
 * first-time guide is shown.
 */
public class InstreamDAWidget extends FrameLayout {
    ImageView imagePannel;
    TextView sponsoredTextView;
    View adContentsContainer;
    View adGuideContainer;
    Button btnAction;
    private TextView txtTitle;
    private TextView txtDescription;
    private ImageView btnClose;

    /**
     * Last runnable posted by show(); kept so that a later show() or hide() can remove it from the
     * message queue before it runs.
     */
    private ShowInstreamDARunnable showInstreamDARunnable;
    /**
     * Token for the latest show() call; an image load that finishes after a newer show() finds a
     * different object here and drops its bitmap.
     */
    private Object showRequest;
    private OnVisibilityChangeListener instreamDAVisibilityChangeListener;
    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks;
    BeatType1Ad.Type1AdExternalCallback instreamDAExternalCallback;
    /**
     * Together with isShown(), decides whether a Facebook ad is requested at all and whether
     * "expose" feedback is sent.
     */
    boolean resume = false;
    /**
     * When false, show() fails at once, and a runnable that reaches prepare success hides the
     * panel instead of showing it.
     */
    private boolean enableWidget = true;
    /**
     * Latest Facebook native ad created by show(); the runnable reads its cover image, texts and
     * call to action and registers the panel's views with it.
     */
    NativeAd nativeAd;
    /**
     * Bitmap preloaded by show() for non-Facebook ads, so the runnable can display it without
     * fetching the image again.
     */
    Bitmap adImage;

    public InstreamDAWidget(Context context) {
        super(context);
        initView();
    }

    public InstreamDAWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public InstreamDAWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Builds the child views, hooks up the close button and guide overlay, and sizes the ad panel
     * and close button. A negative value for any one of the four ViewSizeHelper keys makes all
     * four fall back to values derived from the display size.
     */
    private void initView() {
        inflate(getContext(), R.layout.view_instream_da, this);
        adContentsContainer = findViewById(R.id.widget_instream_da_pannel_contents_container);
        adGuideContainer = findViewById(R.id.widget_instream_da_guide_container);
        imagePannel = (ImageView) findViewById(R.id.widget_instream_da_panel_media_display_iv);
        btnClose = (ImageView) findViewById(R.id.widget_instream_da_close_btn);
        sponsoredTextView = (TextView) findViewById(R.id.widget_instream_da_sponsored_text);
        txtTitle = (TextView) findViewById(R.id.widget_instream_da_panel_desc_title_tv);
        txtDescription = (TextView) findViewById(R.id.widget_instream_da_panel_desc_detail_tv);
        btnAction = (Button) findViewById(R.id.widget_instream_da_panel_action_btn);

        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        // The guide overlay hides itself on the first touch and returns false, so the same touch
        // still reaches the views beneath it; the preference keeps the guide from appearing again.
        adGuideContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // pass touch event
                adGuideContainer.setVisibility(View.GONE);
                InstreamDAWidget.this.setBackgroundResource(R.color.restricted_black);
                BeatPreference.setInstreamDAGuideShown(true);
                return false;
            }
        });
        // These callbacks are registered on the application, so resume follows whichever activity
        // was resumed or paused last, not only the one holding this widget. Registration happens
        // in onAttachedToWindow and is undone in onDetachedFromWindow.
        activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks()
        {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState)
            {}

            @Override
            public void onActivityStarted(Activity activity)
            {}

            @Override
            public void onActivityResumed(Activity activity)
            {
              resume = true;
            }

            @Override
            public void onActivityPaused(Activity activity)
            {
              resume = false;
            }

            @Override
            public void onActivityStopped(Activity activity)
            {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState)
            {}

            @Override
            public void onActivityDestroyed(Activity activity)
            {}
        };

        int height = ViewSizeHelper.getInstance().getValue("INSTREAM_DA_HEIGHT");
        int width = ViewSizeHelper.getInstance().getValue("INSTREAM_DA_WIDTH");
        int closeButtonRightMargin = ViewSizeHelper.getInstance().getValue("INSTREAM_DA_CLOSE_BTN_RIGHT_MARGIN");
        int closeButtonBottomMargin = ViewSizeHelper.getInstance().getValue("INSTREAM_DA_CLOSE_BTN_BOTTOM_MARGIN");

        // The fallback panel takes 48% of display height and is 1.15 times as wide as it is tall.
        // On a 1080x1920 display, height is (int) 921.6 = 921 and width is (int) 1059.15 = 1059.
        // The margin is (1080 - 1059) / 2 = 10 by integer division, minus toPx(18). The close
        // button's right margin then adds twice the side padding dimension, and its negative
        // bottom margin pulls it down by toPx(38).
        if (height < 0 || width < 0 || closeButtonRightMargin < 0 || closeButtonBottomMargin < 0) {
            Point size = ScreenUtil.getDisplaySize();
            height = (int) (size.y * 0.48);
            width = (int) (height * 1.15);
            int margin = ((size.x - width) / 2 - ScreenUtil.toPx(18));
            closeButtonRightMargin = margin + (int) (getResources().getDimension(R.dimen.widget_floating_ad_panel_side_padding) * 2);
            closeButtonBottomMargin = -1 * ScreenUtil.toPx(38);
        }

        // The casts require both views to sit inside a RelativeLayout; the params are changed and
        // then set again so the new sizes take effect.
        RelativeLayout.LayoutParams contentsLayoutParams = (RelativeLayout.LayoutParams) adContentsContainer.getLayoutParams();
        contentsLayoutParams.width = width;
        contentsLayoutParams.height = height;
        RelativeLayout.LayoutParams closeButtonLayoutParams = (RelativeLayout.LayoutParams) btnClose.getLayoutParams();
        closeButtonLayoutParams.rightMargin = closeButtonRightMargin;
        closeButtonLayoutParams.bottomMargin = closeButtonBottomMargin;
        adContentsContainer.setLayoutParams(contentsLayoutParams);
        btnClose.setLayoutParams(closeButtonLayoutParams);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Registration lasts only while the widget is attached, so resume is updated only during
        // that time.
        BeatApp.getInstance().registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
        // The host's resume came before this attach, so its state is taken here.
        if (getContext() instanceof BeatActivity) resume = ((BeatActivity) getContext()).isShowing();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Undoes the registration from onAttachedToWindow; without it, the application would keep
        // this widget reachable through the anonymous callback after detach.
        BeatApp.getInstance().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
        super.onDetachedFromWindow();
    }

    /**
     * A null ad or a disabled widget reports onExposeFail to the callback, when one is given, and
     * does nothing else. Otherwise any pending runnable is removed and callback and listener
     * replace the stored ones. The ad is then prepared as a Facebook native ad or by preloading
     * its image. Success posts the display runnable; failure retries with ad.getNextAd() and
     * reports onExposeFail only when the chain ends.
     */
    public final void show(RadioAd ad, final boolean isNoDelay, final BeatType1Ad.Type1AdExternalCallback callback, final OnVisibilityChangeListener listener) {
        if (ad == null || enableWidget == false) {
            if (callback != null) {
                callback.onExposeFail();
            }
            return;
        }
        if (showInstreamDARunnable != null) {
            removeCallbacks(showInstreamDARunnable);
        }
        // A fresh object for each call, so an identity comparison with showRequest tells whether
        // this call is still the latest.
        final Object request = new Object();
        showRequest = request;
        instreamDAExternalCallback = callback;
        instreamDAVisibilityChangeListener = listener;
        // o is shared by both preparation paths below and decides when, or whether, the display
        // runnable is posted.
        final BeatType1Ad.Type1AdPrepareCallback o = new BeatType1Ad.Type1AdPrepareCallback() {
            @Override
            public void onSuccess(RadioAd ad) {
                showInstreamDARunnable = new ShowInstreamDARunnable(ad, InstreamDAWidget.this, instreamDAExternalCallback);
                // Audio ads and no-delay calls run on the next turn of the message loop. An ad
                // replacing a visible panel waits 1000 ms. For a hidden panel, the old content is
                // cleared first so it is not seen during the entrance, then it waits 1500 ms.
                if (ad.isAudioAd() || isNoDelay) {
                    post(showInstreamDARunnable);
                } else {
                    if (getVisibility() == VISIBLE) {
                      postDelayed(showInstreamDARunnable, 1000);
                    } else {
                      clearWidget();
                      postDelayed(showInstreamDARunnable, 1500);
                    }
                }
            }

            @Override
            public void onFailure(RadioAd ad) {
                // Failure walks the next-ad chain by calling show() again with the same delay
                // flag; the callback passed on is whichever one is stored in the field when the
                // failure arrives.
                if (ad.getNextAd() != null) {
                    show(ad.getNextAd(), isNoDelay, instreamDAExternalCallback, listener);
                } else {
                    if (instreamDAExternalCallback != null) {
                        instreamDAExternalCallback.onExposeFail();
                    }
                }
            }
        };

        if (ad.isFacebookAd()) {
          final RadioAd radioAd = ad;
          final String id = ad.getId();
          final String facebookPlacementId = ad.getFacebookPlacementId();
          // A Facebook request is made only when the panel is shown or resume is true; otherwise
          // the ad counts as failed and the next ad in the chain is tried at once.
          if ((isShown()) || (resume == true)) {
              // "request" is sent before the load, and "fill" only after a successful load that is
              // still current.
              this.sendFeedBack(id, "request");
              // Created with the application context and stored in nativeAd, replacing any earlier
              // ad object; onAdLoaded compares the loaded ad against this field.
              nativeAd = new NativeAd(BeatApp.getInstance(), facebookPlacementId);
              nativeAd.setAdListener(new AdListener() {
                  @Override
                  public void onError(Ad ad, AdError error) {
                      new StringBuilder("ad error = ").append(error.getErrorCode()).append(" ").append(error.getErrorMessage());
                      o.onFailure(radioAd);
                  }

                  @Override
                  public void onAdLoaded(Ad ad) {
                    // If the panel is neither shown nor resumed when the load finishes, neither
                    // success nor failure is reported, so the chain stops here without
                    // onExposeFail.
                    if (InstreamDAWidget.this.isShown() || InstreamDAWidget.this.resume) {
                      // A loaded ad that is no longer the one held in nativeAd belongs to an older
                      // show() call, so it is treated as a failure rather than displayed.
                      boolean instreamDANativeAdVisible = ((ad != InstreamDAWidget.this.nativeAd) && (InstreamDAWidget.this.nativeAd != null));
                      if (instreamDANativeAdVisible) {
                        o.onFailure(radioAd);
                        return;
                      }

                      InstreamDAWidget.this.sendFeedBack(id, "fill");
                      o.onSuccess(radioAd);
                    }

                  }

                  @Override
                  public void onAdClicked(Ad ad) {
                      // A Facebook click reports onAdClicked, sends "click" feedback and slides
                      // the panel out.
                      if (ad != null) {
                          if (InstreamDAWidget.this.instreamDAExternalCallback != null) {
                              InstreamDAWidget.this.instreamDAExternalCallback.onAdClicked();
                          }
                          InstreamDAWidget.this.sendFeedBack(id, "click");
                          InstreamDAWidget.this._dismiss();
                      }
                  }
              });
              if (!nativeAd.isAdLoaded()) {
                  nativeAd.loadAd();
              }
          } else {
              o.onFailure(radioAd);
          }
        } else {
            // The image is preloaded into adImage before the runnable is scheduled; a load failure
            // or cancellation moves on to the next ad.
            ImageLoader.getInstance().loadImage(ad.getImageUrl(), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    o.onFailure(ad);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Results from an older show() call are dropped without reporting either
                    // success or failure.
                    if (showRequest != request) return;
                    adImage = loadedImage;
                    o.onSuccess(ad);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    o.onFailure(ad);
                }
            });
        }
    }

    /**
     * Cancels a display still waiting in the queue, then runs the slide-out animation; the
     * animation and its closing event run even if the panel was already invisible.
     */
    public final void hide() {
        if (showInstreamDARunnable != null) {
            removeCallbacks(showInstreamDARunnable);
        }
        _dismiss();
    }

    /**
     * Resets the image and texts to blanks and the action label to the install string, so a hidden
     * panel does not flash the previous ad while it slides in again.
     */
    public final void clearWidget() {
      imagePannel.setImageResource(android.R.color.transparent);
      sponsoredTextView.setText("");
      txtTitle.setText("");
      txtDescription.setText("");
      btnAction.setText(getResources().getText(R.string.install));
    }

    /**
     * Weak references keep a queued runnable from holding the widget, ad or callback alive; if any
     * of the three has been collected, run() returns without reporting anything.
     */
    final class ShowInstreamDARunnable implements Runnable {
        private final WeakReference<InstreamDAWidget> ref;
        private final WeakReference<RadioAd> adRef;
        private final WeakReference<BeatType1Ad.Type1AdExternalCallback> callbackRef;

        public ShowInstreamDARunnable(RadioAd radioAd, InstreamDAWidget slidingPanel, BeatType1Ad.Type1AdExternalCallback callback) {
            ref = new WeakReference<>(slidingPanel);
            adRef = new WeakReference<>(radioAd);
            callbackRef = new WeakReference<>(callback);
        }

        @Override
        public void run() {
            final InstreamDAWidget widget = ref.get();
            final BeatType1Ad.Type1AdExternalCallback callback = callbackRef.get();
            final RadioAd ad = adRef.get();
            if (widget == null || callback == null || ad == null) return;
            // Click listeners left by a previous non-Facebook ad are removed now and set again
            // only after the panel has settled, so taps during the entrance do nothing.
            if (!ad.isFacebookAd()) {
                widget.btnAction.setOnClickListener(null);
                widget.imagePannel.setOnClickListener(null);
            }
            // Runs once the panel's contents are filled: success exposes the panel, and failure
            // reports onExposeFail and hides it.
            BeatType1Ad.Type1AdPrepareCallback prepareCallback = new BeatType1Ad.Type1AdPrepareCallback() {
                @Override
                public void onSuccess(RadioAd ad) {
                    final String id = ad.getId();
                    final String adUrl = ad.getLandingUrl();
                    final boolean isFacebookAd = ad.isFacebookAd();
                    final boolean isAudioAd = ad.isAudioAd();

                    callback.onExposeSuccess();
                    // The event is posted before the enableWidget check, so it goes out even when
                    // the widget then hides itself.
                    EventBus.getDefault().post(new Events.ChannelDaOnOffEvent(Events.ChannelDaOnOffEvent.VISIBILITY.CLOSE, true));
                    if (!widget.enableWidget) {
                        widget.hide();
                        return;
                    }

                    // An invisible panel slides up from one container height below its place while
                    // fading in, with the close button moving alongside it; an already visible
                    // panel only swaps its content.
                    if (widget.getVisibility() != View.VISIBLE) {
                        AnimatorSet animatorSet = new AnimatorSet();
                        animatorSet.playTogether(
                                ObjectAnimator.ofFloat(widget.adContentsContainer, "translationY", new float[]{widget.adContentsContainer.getHeight(), 0}),
                                ObjectAnimator.ofFloat(widget.adContentsContainer, "alpha", new float[]{0, 1}),
                                ObjectAnimator.ofFloat(widget.btnClose, "translationY", new float[]{widget.adContentsContainer.getHeight(), 0}));
                        animatorSet.addListener(new AnimUtil.SimpleAnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                // On the first non-audio display, the guide overlay fades in over
                                // a gradient background and the sponsored text is hidden until the
                                // blink below; the preference is set here so the guide appears
                                // only once.
                                if (!BeatPreference.isInstreamDAGuideShown() && !isAudioAd) {
                                    widget.sponsoredTextView.setAlpha(0);
                                    ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(widget.adGuideContainer, "alpha", new float[]{0, 1});
                                    alphaAnim.addListener(new AnimUtil.SimpleAnimatorListener() {
                                      @Override
                                      public void onAnimationStart(Animator animation)
                                      {
                                        widget.adGuideContainer.setVisibility(View.VISIBLE);
                                      }
                                    });
                                    alphaAnim.start();
                                    widget.setBackgroundResource(R.drawable.gradient_mat_black);
                                    BeatPreference.setInstreamDAGuideShown(true);
                                } else {
                                    widget.adGuideContainer.setVisibility(View.GONE);
                                    widget.setBackgroundResource(R.color.restricted_black);
                                }
                                // Visibility is switched on only at animation start, when the
                                // animated views already sit at their starting offset and alpha.
                                widget.setVisibility(VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Expose feedback waits until the panel has fully arrived.
                                widget.sendExposeFeedBack(id, isAudioAd);

                                // The sponsored label blinks in seven runs of 800 ms (one plus six
                                // repeats), reversing each time: 0 to 1, 1 to 0, and so on. It
                                // ends at full opacity after 5600 ms.
                                ObjectAnimator alphaAnim1 = ObjectAnimator.ofFloat(widget.sponsoredTextView, "alpha", new float[]{0, 1});
                                alphaAnim1.setDuration(800);
                                alphaAnim1.setRepeatMode(ValueAnimator.REVERSE);
                                alphaAnim1.setRepeatCount(6);
                                alphaAnim1.start();

                                // Click handling is attached 1000 ms after the entrance ends.
                                // Facebook ads register the whole widget, with the action button
                                // and image as the clickable views; other ads get one listener
                                // shared by both views.
                                widget.adContentsContainer.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isFacebookAd == true) {
                                            if (widget.nativeAd != null) {
                                                widget.nativeAd.registerViewForInteraction(widget, Arrays.asList(new View[]{widget.btnAction, widget.imagePannel}));
                                            }
                                        } else {
                                            View.OnClickListener o = new OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // The landing callback sends "click" and dismisses
                                                    // only after a successful landing, while onAdClicked
                                                    // below is reported as soon as the tap happens.
                                                    CPCHelper.launchCpcLanding(v.getContext(), adUrl, new CPCHelper.LandingCallback() {
                                                        @Override
                                                        public void onSuccessLanding() {
                                                            widget.sendFeedBack(id, "click");
                                                            widget._dismiss();
                                                        }
                                                    });
                                                    if (widget.instreamDAExternalCallback != null) {
                                                        widget.instreamDAExternalCallback.onAdClicked();
                                                    }
                                                }
                                            };
                                            widget.btnAction.setOnClickListener(o);
                                            widget.imagePannel.setOnClickListener(o);
                                        }
                                    }
                                }, 1000);
                            }
                        });
                        // The 700 ms duration applies to all three animators in the set.
                        animatorSet.setDuration(700);
                        animatorSet.start();
                    } else {
                        // With no entrance animation, expose feedback is sent at once, and click
                        // wiring follows after the same 1000 ms wait.
                        widget.sendExposeFeedBack(id, isAudioAd);
                        widget.adContentsContainer.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isFacebookAd == true) {
                                    if (widget.nativeAd != null) {
                                        widget.nativeAd.registerViewForInteraction(widget, Arrays.asList(new View[]{widget.btnAction, widget.imagePannel}));
                                    }
                                } else {
                                    View.OnClickListener o = new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            CPCHelper.launchCpcLanding(v.getContext(), adUrl, new CPCHelper.LandingCallback() {
                                                @Override
                                                public void onSuccessLanding() {
                                                    widget.sendFeedBack(id, "click");
                                                    widget._dismiss();
                                                }
                                            });
                                            if (widget.instreamDAExternalCallback != null) {
                                                widget.instreamDAExternalCallback.onAdClicked();
                                            }
                                        }
                                    };
                                    widget.btnAction.setOnClickListener(o);
                                    widget.imagePannel.setOnClickListener(o);
                                }
                            }
                        }, 1000);
                    }
                }

                @Override
                public void onFailure(RadioAd ad) {
                    callback.onExposeFail();
                    widget.hide();
                }
            };

            // An empty ad message falls back to the default sponsored string; otherwise the
            // message is rendered as HTML.
            if (TextUtils.isEmpty(ad.getAdMessage())) {
                widget.sponsoredTextView.setText(R.string.sponsored);
            } else {
                widget.sponsoredTextView.setText(Html.fromHtml(ad.getAdMessage()));
            }

            if (ad.isFacebookAd()) {
                // Facebook content comes from nativeAd; any exception while reading or displaying
                // it is reported and turned into a failure.
                if (widget.nativeAd == null) {
                    prepareCallback.onFailure(ad);
                } else {
                    try {
                        NativeAd.downloadAndDisplayImage(widget.nativeAd.getAdCoverImage(), widget.imagePannel);
                        widget.setDescriptionPannel(widget.nativeAd.getAdTitle(), widget.nativeAd.getAdBody(), widget.nativeAd.getAdCallToAction());
                        prepareCallback.onSuccess(ad);
                    } catch (Exception e) {
                        BeatUtil.reportExceptionex(e);
                        prepareCallback.onFailure(ad);
                    }
                }
            } else {
                // Non-Facebook ads use the bitmap preloaded by show(). Without one, the image is
                // loaded straight into the panel, and the texts are set only after it arrives.
                if (widget.adImage != null) {
                    widget.imagePannel.setImageBitmap(widget.adImage);
                    widget.setDescriptionPannel(ad.getName(), ad.getDescription(), ad.getLandingTitle());
                    prepareCallback.onSuccess(ad);
                } else {
                    ImageLoader.getInstance().displayImage(ad.getImageUrl(), widget.imagePannel, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            widget.setDescriptionPannel(ad.getName(), ad.getDescription(), ad.getLandingTitle());
                            prepareCallback.onSuccess(ad);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            prepareCallback.onFailure(ad);
                        }
                    });
                }
            }
        }
    }

    /**
     * An empty or null call to action hides the action button; otherwise the button is shown with
     * that label.
     */
    final void setDescriptionPannel(String aTitle, String aDescription, String aCallToAction) {
      txtTitle.setText(aTitle);
      txtDescription.setText(aDescription);
      if (TextUtils.isEmpty(aCallToAction)) {
          btnAction.setVisibility(GONE);
      } else {
          btnAction.setVisibility(VISIBLE);
          btnAction.setText(aCallToAction);
      }
    }

    /**
     * Plays the entrance animation in reverse, using the animator set's default duration.
     */
    final void _dismiss() {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(adContentsContainer, "translationY", new float[]{0, adContentsContainer.getHeight()}),
                ObjectAnimator.ofFloat(adContentsContainer, "alpha", new float[]{1, 0}),
                ObjectAnimator.ofFloat(btnClose, "translationY", new float[]{0, adContentsContainer.getHeight()}));

        animatorSet.addListener(new AnimUtil.SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // INVISIBLE rather than GONE keeps the layout in place, and it lets the next
                // runnable see a non-visible widget and animate in again.
                setVisibility(INVISIBLE);

                // The closing event carries the policy value for
                // show_channel_da_delay_after_close_play_da, with 5 passed as the default
                // argument.
                EventBus.getDefault().post(new Events.ChannelDisplayOpenEvent(BeatPreference.getRadioAdPolicy("show_channel_da_delay_after_close_play_da", 5)));
            }
        });
        animatorSet.start();
    }

    /**
     * Audio ads always send "show"; other ads send "expose" only while the widget is shown and
     * resume is true, and otherwise send nothing.
     */
    final void sendExposeFeedBack(String id, boolean audioOnly)
    {
        if (audioOnly == true) {
            sendFeedBack(id, "show");
            return;
        }

        if (isShown() && resume)
        {
            sendFeedBack(id, "expose");
        }
    }

    /**
     * Two chained asynchronous calls: first fetch the session id, then send the feedback with it.
     */
    final void sendFeedBack(final String adId, final String feedback) {
        // If the session id cannot be fetched, "request" and "fill" feedback is still sent with a null session id.
        BeatApp.getInstance().then(new RadioService(BeatApp.getInstance()).getRadioSessionId(), new CompleteCallback<String>() {
            @Override
            protected void onSuccess(String sessionId) {
                BeatApp.getInstance().then(new RadioService(BeatApp.getInstance()).feedbackAd(sessionId, adId, feedback), new CompleteCallback<String>() {
                    @Override
                    protected void onSuccess(String status) {
                        new StringBuilder("adId : ").append(adId).append("# feedback: ").append(feedback).append(" -> success");
                    }
                });
            }

            @Override
            protected void onError(Throwable ex)
            {
                    // Other feedback kinds, such as expose, show and click, are not sent at all
                    // when the session id lookup fails.
                    if ("request".equals(feedback) || "fill".equals(feedback)) {
                        BeatApp.getInstance().then(new RadioService(BeatApp.getInstance()).feedbackAd(null, adId, feedback), new CompleteCallback<String>() {
                            @Override
                            protected void onSuccess(String status) {
                                new StringBuilder("adId : ").append(adId).append("# feedback: ").append(feedback).append(" -> success");
                            }
                        });
                    }
            }
        });
    }

    /**
     * Declares no methods; the listener given to show() is only stored and passed on to the retry
     * along the next-ad chain.
     */
    public interface OnVisibilityChangeListener {
    }
}
