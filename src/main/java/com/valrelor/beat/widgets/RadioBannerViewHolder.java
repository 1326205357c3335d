/*
 * A RecyclerView holder for a row holding a RadioBannerRollingImageView, which reports ad feedback
 * through RadioService. Tapping the row reports a "click" for the ad shown at that moment and
 * opens its landing URL. A load listener reports "expose" when an ad's image finishes loading,
 * skipping repeat loads of the same ad. Each report first fetches a radio session id and then
 * sends feedbackAd, both through BeatApp.then.
 */
package com.valrelor.beat.widgets;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.utils.ScreenUtil;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public final class RadioBannerViewHolder extends RecyclerView.ViewHolder {
    public RadioBannerRollingImageView ivBanner;
    private Context context;
    public int bannerHeight;
    public int bannerWidth;
    RadioService radioService;

    public RadioBannerViewHolder(final View itemView) {
        super(itemView);
        context = itemView.getContext();
        radioService = new RadioService(context);

        bannerWidth = ScreenUtil.getDisplaySize().x;
        ivBanner = (RadioBannerRollingImageView) itemView.findViewById(R.id.view_radio_item_banner_iv);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ad is read at tap time, so the reported id and the opened URL belong to the
                // same ad.
                RadioAd currentBanner = ivBanner.banner;
                if (currentBanner != null) {
                    // The id is captured before the asynchronous session lookup, so a rotation in
                    // the meantime does not change the reported ad.
                    final String adId = currentBanner.getId();
                    BeatApp.getInstance().then(radioService.getRadioSessionId(), new CompleteCallback() {
                        @Override
                        protected void onSuccess(final Object data) {
                            String sessionId = (String) data;
                            // No callback is passed, so the feedback result is not handled.
                            BeatApp.getInstance().then(radioService.feedbackAd(sessionId, adId, "click"), null);
                        }
                    });


                    // The landing page opens without waiting for the feedback calls. A null or
                    // empty URL opens nothing.
                    String url = currentBanner.getLandingUrl();
                    if (!TextUtils.isEmpty(url)) {
                        Uri uri = Uri.parse(url);
                        if (uri != null) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // No installed app handles this landing URL.
                            }
                        }
                    }
                }
            }
        });

        ivBanner.setOnBannerLoadListener(new SimpleImageLoadingListener() {
            // Both start empty, so the first non-empty ad id always counts as new.
            private String lastAdId = "";
            private String adId = "";

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // The ad id is taken from the view when loading starts. imageUri is not used.
                RadioAd currentBanner = ivBanner.banner;
                if (currentBanner == null) {
                    adId = "";
                } else {
                    adId = currentBanner.getId();
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (!TextUtils.isEmpty(adId)) {
                    // Only the last reported id is remembered. A single ad reloaded every 5
                    // seconds is reported once, but the sequence A, B, A gives three reports.
                    if (!lastAdId.equals(adId)) {
                        lastAdId = adId;

                        // Copied so the callback reports this id even if a later load start
                        // changes adId first.
                        final String expose = adId;
                        BeatApp.getInstance().then(radioService.getRadioSessionId(), new CompleteCallback() {
                            @Override
                            protected void onSuccess(final Object data) {
                                String sessionId = (String) data;
                                BeatApp.getInstance().then(radioService.feedbackAd(sessionId, expose, "expose"), null);
                            }
                        });
                    }
                }
            }
        });
    }
}
