/*
 * An ImageView that rotates through a list of radio ads, showing a randomly chosen one every 5
 * seconds while attached to a window. Each constructor builds the same self-rescheduling runnable
 * and then calls init, which prepares placeholder image options. Attaching posts the runnable and
 * detaching removes it. On each tick it picks an ad whose id differs from the previous one (a
 * single-ad list just repeats), loads the image through ImageLoader with the listener from
 * setOnBannerLoadListener, and posts itself again. Callers assign banners directly, and the
 * package-visible banner field exposes the ad currently shown.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.helpers.ImageHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

public class RadioBannerRollingImageView extends ImageView {
    /**
     * One runnable per view, so removeCallbacks in onDetachedFromWindow removes exactly the
     * instance that was posted.
     */
    private final Runnable rollingRunnable;
    private DisplayImageOptions.Builder options;
    private SimpleImageLoadingListener adImageLoadListener;
    /**
     * Read on every tick, so a replaced list takes effect at the next tick. A list that is null or
     * empty at a tick ends the rotation until the view is attached again.
     */
    public List<RadioAd> banners;
    /**
     * Id of the last ad picked. getRandomBanner redraws while it draws this id.
     */
    private String prevBannerId;
    /**
     * The ad currently on screen. RadioBannerViewHolder reads it for click and exposure reports.
     */
    RadioAd banner;

    public RadioBannerRollingImageView(final Context context) {
        super(context);
        rollingRunnable = new Runnable() {
            @Override
            public void run() {
                // Returns without posting again, which ends the loop.
                if (banners == null || banners.size() <= 0) {
                    return;
                }

                final RadioAd randomBanner = getRandomBanner();
                if (randomBanner != null) {
                    banner = randomBanner;
                    prevBannerId = banner.getId();
                    ImageLoader.getInstance().cancelDisplayTask(RadioBannerRollingImageView.this);
                    // The old load is cancelled first so a late result cannot overwrite the new
                    // ad. The listener may be null if none was set.
                    ImageLoader.getInstance().displayImage(banner.getImageUrl(), RadioBannerRollingImageView.this, options.build(), adImageLoadListener);
                } else {
                    // Reached only when the drawn list entry is null. The image and the click
                    // listener are then cleared.
                    prevBannerId = banner.getId();
                    setImageBitmap(null);
                    setOnClickListener(null);
                }

                // The runnable reposts itself, so the next tick runs 5 seconds after this one.
                postDelayed(this, 5000L);
            }
        };
        init();
    }

    public RadioBannerRollingImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Same tick logic as in the single-argument constructor.
        rollingRunnable = new Runnable() {
            @Override
            public void run() {
                if (banners == null || banners.size() <= 0) {
                    return;
                }

                final RadioAd randomBanner = getRandomBanner();
                if (randomBanner != null) {
                    banner = randomBanner;
                    prevBannerId = banner.getId();
                    ImageLoader.getInstance().cancelDisplayTask(RadioBannerRollingImageView.this);
                    ImageLoader.getInstance().displayImage(banner.getImageUrl(), RadioBannerRollingImageView.this, options.build(), adImageLoadListener);
                } else {
                    prevBannerId = banner.getId();
                    setImageBitmap(null);
                    setOnClickListener(null);
                }

                postDelayed(this, 5000L);
            }
        };
        init();
    }

    public RadioBannerRollingImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // Same tick logic as in the single-argument constructor.
        rollingRunnable = new Runnable() {
            @Override
            public void run() {
                if (banners == null || banners.size() <= 0) {
                    return;
                }

                final RadioAd randomBanner = getRandomBanner();
                if (randomBanner != null) {
                    banner = randomBanner;
                    prevBannerId = banner.getId();
                    ImageLoader.getInstance().cancelDisplayTask(RadioBannerRollingImageView.this);
                    ImageLoader.getInstance().displayImage(banner.getImageUrl(), RadioBannerRollingImageView.this, options.build(), adImageLoadListener);
                } else {
                    prevBannerId = banner.getId();
                    setImageBitmap(null);
                    setOnClickListener(null);
                }

                postDelayed(this, 5000L);
            }
        };
        init();
    }

    private void init() {
        // 배너 이미지가 없을 때 기본 placeholder 표시
        final DisplayImageOptions.Builder builder = ImageHelper.getDisplayImageOptions();
        builder.showImageOnLoading(R.drawable.placeholder_bn);
        builder.showImageOnFail(R.drawable.placeholder_bn);
        builder.showImageForEmptyUri(R.drawable.placeholder_bn);

        // The current ad stays visible while the next one loads instead of being blanked first.
        builder.resetViewBeforeLoading(false);
        builder.delayBeforeLoading(0);
        // options stays a builder, and a fresh DisplayImageOptions is built from it on every tick.
        options = builder.displayer(new CrossFadeBitmapDisplayer(300));
    }

    private RadioAd getRandomBanner() {
        final RadioAd randomBanner;
        if (banners != null && banners.size() > 0) {
            // With several ads, drawing repeats until an entry's id differs from prevBannerId or
            // the entry is null. For example, with ids A and B and previous A, draws of A are
            // retried until B comes up.
            if (banners.size() != 1) {
                RadioAd ad;
                do {
                    ad = banners.get(BeatApp.getInstance().RANDOM.nextInt(banners.size()));
                } while (ad != null && ad.getId().equals(prevBannerId));
                randomBanner = ad;
            } else {
                // A single ad is returned even when it matches the previous id, so it is reloaded
                // every tick.
                randomBanner = banners.get(0);
            }
        } else {
            randomBanner = null;
        }
        return randomBanner;
    }

    public void setOnBannerLoadListener(SimpleImageLoadingListener loadListener) {
        adImageLoadListener = loadListener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Posting starts the first tick right away. Every new attach restarts the loop.
        post(rollingRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the loop. banner and prevBannerId are kept, so the first pick after reattaching
        // still avoids the last ad.
        removeCallbacks(rollingRunnable);
    }
}
