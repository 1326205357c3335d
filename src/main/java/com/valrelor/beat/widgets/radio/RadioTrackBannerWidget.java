/*
 * Displays a radio ad's banner image in a frame with a close button that removes the widget from
 * its parent. setBanner binds the bitmap and, for an ad with both an id and a landing url, reports
 * an expose event and makes the image open the landing page and report a click.
 */
package com.valrelor.beat.widgets.radio;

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
import com.valrelor.beat.activities.LandingActivity;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.services.RadioService;

public class RadioTrackBannerWidget extends FrameLayout {

    private Context context;
    private ImageView imgBanner;
    private View btnCloseBanner;

    public RadioTrackBannerWidget(Context context) {
        this(context, null);
    }

    public RadioTrackBannerWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadioTrackBannerWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Kept for the RadioService feedback calls made later from the click listener.
        this.context = context;

        // Inflates into this frame, so the ids below are found among its own children.
        inflate(context, R.layout.widget_radio_track_banner, this);
        btnCloseBanner = findViewById(R.id.btn_close_radio_banner);
        imgBanner = (ImageView) findViewById(R.id.img_radio_banner);
    }

    public void setBanner(final Bitmap bitmap, final RadioAd ad, final String radioSessionId) {
        imgBanner.setImageBitmap(bitmap);
        btnCloseBanner.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close only detaches the widget; an owner that keeps a field pointing to it can
                // add it again.
                if (getParent() != null) {
                    ((ViewGroup) getParent()).removeView(RadioTrackBannerWidget.this);
                }
            }
        });

        // Cleared first, so an ad without an id or landing url leaves the image unclickable
        // instead of keeping the previous ad's listener.
        imgBanner.setOnClickListener(null);
        if (!TextUtils.isEmpty(ad.getId()) && !TextUtils.isEmpty(ad.getLandingUrl())) {
            //send ad expose event
            new RadioService(context).feedbackAd(radioSessionId, ad.getId(), "expose");
            imgBanner.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    final Intent intent = LandingActivity.getLandingIntent(BeatApp.getInstance(), Uri.parse(ad.getLandingUrl()));
                    // NEW_TASK is required because the landing screen starts from the application
                    // instance; SINGLE_TOP reuses it when it is already on top.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    BeatApp.getInstance().startActivity(intent);

                    //send ad click event
                    new RadioService(context).feedbackAd(radioSessionId, ad.getId(), "click");
                }
            });
        }
    }
}
