/*
 * An ad landing button made of a round icon and a scrolling title. Construction inflates the
 * layout and reads the default bottom margin. setData loads the icon, fills in the title once that
 * load ends, and wires a click to a log call plus a landing launch. show and hide fade the alpha
 * and switch visibility at the matching end of each fade.
 */
package com.valrelor.beat.home.beatv.buttons;

import com.valrelor.beat.helpers.CPCHelper;


import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.BeatVButton;
import com.valrelor.beat.api.services.LogService;
import com.valrelor.beat.utils.AnimUtil;
import com.valrelor.beat.widgets.CircleImageView;
import com.valrelor.beat.widgets.MarqueeTextView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class BeatVAdLandingButton extends RelativeLayout {
    private CircleImageView icon;
    private MarqueeTextView title;
    /**
     * Holds -1 until init overwrites it with the dimension resource, converted to pixels and
     * truncated to an int.
     */
    public int defaultItemBottomMargin = -1;

    public BeatVAdLandingButton(Context context) {
        super(context);
        init(context);
    }

    public BeatVAdLandingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BeatVAdLandingButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.view_beatv_landing_button_ad, this);
        icon = (CircleImageView) findViewById(R.id.view_beatv_button_landing_icon);
        title = (MarqueeTextView) findViewById(R.id.view_beatv_button_landing_text);
        title.setMarquee(true);

        defaultItemBottomMargin = (int) context.getResources().getDimension(R.dimen.view_video_beatv_button_bottom_margin);
    }

    public void setData(final BeatVButton data) {
        // Any display still pending on this icon is cancelled first, so a slow load for earlier
        // data cannot land after the new one.
        ImageLoader.getInstance().cancelDisplayTask(icon);
        // The title is set in both the failure and the completion callbacks, so the text shows up
        // when the image load ends, whatever its outcome.
        ImageLoader.getInstance().displayImage(data.getButtonImageUrl(), icon, BeatApp.getInstance().getAppDefaultDisplayImageOptions().build(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                title.setText(data.getLandingTitle());
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                title.setText(data.getLandingTitle());
            }
        });

        // Each call replaces the previous click listener, so a click always uses the data from the
        // latest setData.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The log request is passed to then with a null callback, so its result is
                // ignored. The landing page opens without waiting for the log.
                BeatApp.getInstance().then(new LogService(getContext()).sendBeatVButtonClickLog(data.getId()), null);
                CPCHelper.launchCpcLanding(getContext(), data.getLandingUrl(), null);
            }
        });
    }

    /**
     * The button is made VISIBLE at the start of the animation, so the fade from 0 to 1 alpha
     * plays on a view that can be seen.
     */
    public final void show() {
        ObjectAnimator buttonAnimator = ObjectAnimator.ofFloat(this, "alpha", 0f, 1.0f);

        buttonAnimator.addListener(new AnimUtil.SimpleAnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                setVisibility(VISIBLE);
            }
        });
        buttonAnimator.start();
    }

    public final void hide() {
        ObjectAnimator buttonAnimator = ObjectAnimator.ofFloat(this, "alpha", 1.0f, 0.0f);
        // Text and icon are cleared before the fade begins, so the button fades out empty.
        title.setText("");
        icon.setImageBitmap(null);

        // The button becomes GONE only at the end of the fade, so the fade plays fully before the
        // button leaves the layout.
        buttonAnimator.addListener(new AnimUtil.SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                setVisibility(GONE);
            }
        });

        buttonAnimator.start();
    }
}
