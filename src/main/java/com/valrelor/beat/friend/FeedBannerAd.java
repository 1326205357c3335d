/*
 * Shows one banner ad in the friends feed from a RadioAd. A null ad removes the view from its
 * parent, and an ad with an id sends "expose" feedback. The "app_component"/"beat_101" ad shows an
 * about panel whose close button removes the view and sends "optout". Any other ad gets its image
 * sized to the feed width, a click that opens LandingActivity and sends "click", and is hidden if
 * the image fails to load.
 */
package com.valrelor.beat.friend;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.activities.LandingActivity;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.dialogs.AboutBeatDialogFragment;
import com.valrelor.beat.utils.ScreenUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class FeedBannerAd extends FrameLayout {
    private ImageView imgAdBanner;
    private Context context;
    private View btnCloseAboutBeat;
    private View beatInfoWrapper;

    public FeedBannerAd(Context context) {
        super(context);
        initView(context);
    }

    public FeedBannerAd(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FeedBannerAd(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        inflate(context, R.layout.layout_feed_ad_banner, this);
        btnCloseAboutBeat = findViewById(R.id.btn_close_about_beat);
        imgAdBanner = (ImageView) findViewById(R.id.img_feed_ad_banner);
        beatInfoWrapper = findViewById(R.id.btn_about_beat);
    }

    public void setAd(final RadioAd ad) {
        // A null ad detaches the view from its parent, so nothing is left in the feed.
        if (ad == null) {
            if (this.getParent() != null) {
                ((ViewGroup)this.getParent()).removeView(this);
            }
            return;
        }

        // "expose" is sent as soon as an ad with an id is bound, before the image is known to
        // load.
        if (!TextUtils.isEmpty(ad.getId())) {
            new RadioService(context).feedbackAdWithoutRadioSessionId(ad.getId(), "expose");
        }
        
        String adType = ad.getAdType();
        // This component ad uses the about panel instead of the image. It returns before any image
        // sizing, landing setup or loading.
        if ("app_component".equals(adType) && "beat_101".equals(ad.getAppComponent())) {
            beatInfoWrapper.setVisibility(View.VISIBLE);
            beatInfoWrapper.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    AboutBeatDialogFragment.showDialog((BeatActivity)context, "about");
                }
            });
            
            btnCloseAboutBeat.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Closing removes the view from its parent and records "optout" for the ad.
                    if (FeedBannerAd.this.getParent() != null) {
                        ((ViewGroup)FeedBannerAd.this.getParent()).removeView(FeedBannerAd.this);
                    }
                    RadioService radioService = new RadioService(context);
                    radioService.feedbackAdWithoutRadioSessionId(ad.getId(), "optout");
                }
            });
            return;
        }
        
        // Height keeps the image's aspect ratio at the feed width. Example: display width 1080,
        // margin 16 and image size 600x200 give width = 1080 - 32 = 1048, ratio ≈ 1.7467, and
        // height = (int)349.33 = 349.
        if (ad.getImageSize() != null) {
            FrameLayout.LayoutParams imageParam = (LayoutParams) imgAdBanner.getLayoutParams();
            int width = ScreenUtil.getDisplaySize().x - context.getResources().getDimensionPixelSize(R.dimen.friends_feed_margin_size) * 2;
            float ratio = (float)width / ad.getImageSize().first.intValue();
            int height = (int)(ratio * ad.getImageSize().second.intValue());
            imageParam.width = width;
            imageParam.height = height;
            imgAdBanner.setLayoutParams(imageParam);
        }
        
        if (!TextUtils.isEmpty(ad.getLandingUrl())) {
            imgAdBanner.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, LandingActivity.class);
                    // If LandingActivity is already in the task, these flags clear the activities
                    // above it and deliver the URL to that instance instead of starting another.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.setData(Uri.parse(ad.getLandingUrl()));
                    context.startActivity(intent);
                    
                    RadioService radioService = new RadioService(context);
                    radioService.feedbackAdWithoutRadioSessionId(ad.getId(), "click");
                }
                
            });
        }
        // With no image URL, the image view stays empty and the banner stays visible.
        if (!TextUtils.isEmpty(ad.getImageUrl())) {
            ImageLoader.getInstance().displayImage(ad.getImageUrl(), imgAdBanner, 
                    BeatApp.getAppBaseDisplayImageOptions().build(), new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        hideBanner();
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // A completed load without a bitmap counts as a failure. Failure, cancel
                        // and an empty bitmap all hide the banner with GONE rather than removing
                        // it from the parent.
                        if (loadedImage == null) {
                            hideBanner();
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        hideBanner();
                    }
                    private void hideBanner() {
                        if (FeedBannerAd.this != null) {
                            FeedBannerAd.this.setVisibility(View.GONE);
                        }
                    }
                });
        }
    }
}
