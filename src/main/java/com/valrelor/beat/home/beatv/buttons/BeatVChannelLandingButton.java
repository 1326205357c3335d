/*
 * A channel landing button showing a channel's cover icon, name and description. setData takes the
 * channel from the button data and clears the old icon. When a cached radio session id exists, it
 * asks the radio service for the cover and loads a resized copy into the icon. A click plays the
 * data's track on that channel.
 */
package com.valrelor.beat.home.beatv.buttons;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.BeatVButton;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.model.RadioChannelCover;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.caches.CacheUtil;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.helpers.ImageHelper;
import com.valrelor.beat.helpers.RadioHelper;
import com.valrelor.beat.utils.ScreenUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.concurrent.Future;

public class BeatVChannelLandingButton extends RelativeLayout {
    public ImageView iconImage;
    public TextView titleText;
    public TextView descText;
    public int defaultItemBottomMargin = -1;
    /**
     * Holds the last cover request, so that a later setData can cancel it before starting a new
     * one.
     */
    private Future<RadioChannelCover> channelCoverFuture;

    public BeatVChannelLandingButton(Context context) {
        super(context);
        init(context);
    }

    public BeatVChannelLandingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BeatVChannelLandingButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.view_beatv_landing_button_channel, this);
        iconImage = (ImageView) findViewById(R.id.view_beatv_landing_button_channel_icon);
        titleText = (TextView) findViewById(R.id.view_beatv_landing_button_channel_title);
        descText = (TextView) findViewById(R.id.view_beatv_landing_button_channel_desc);

        defaultItemBottomMargin = (int) context.getResources().getDimension(R.dimen.view_video_beatv_button_bottom_margin);
    }

    public void setData(final BeatVButton data) {
        RadioChannel channel = data.getChannel();
        // Without a channel the button is hidden and the method returns, leaving text, icon and
        // click listener unchanged.
        if (channel == null) {
            setVisibility(View.GONE);
            return;
        }

        // The pending icon load is cancelled and the drawable cleared, so the previous channel's
        // cover does not linger while the new one loads.
        ImageLoader.getInstance().cancelDisplayTask(iconImage);
        iconImage.setImageDrawable(null);

        // The cover request needs a session id stored in the cache under this key. An empty or
        // null value means no cover is requested and the icon stays blank.
        String radioSessionId = (String) CacheUtil.getInstance().getCachedObject("radio.session.id");
        // Cancelling the earlier future keeps a late cover result from overwriting the icon for
        // the current channel.
        if (this.channelCoverFuture != null) {
            this.channelCoverFuture.cancel(true);
        }

        if (!TextUtils.isEmpty(radioSessionId)) {
            this.channelCoverFuture = new RadioService(getContext()).getCover(radioSessionId, data.getChannelId(), null);
            BeatApp.getInstance().then(this.channelCoverFuture, new CompleteCallback() {
                // Target size for the cover, computed once when the callback is created and used
                // for both width and height.
                private int size = ScreenUtil.toPx(50.0F);

                @Override
                protected void onSuccess(Object result) {
                    RadioChannelCover cover = (RadioChannelCover) result;
                    ImageLoader.getInstance().displayImage(ImageHelper.getAlbumCoverUrlBySize(cover.getCoverUrl(), size, size), iconImage, BeatApp.getInstance().getDefaultProfileImageOptions().build());
                }
            });
        }
        titleText.setText(channel.getName());
        descText.setText(channel.getDescription());

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The channel id is passed as a string, for example 42 becomes "42".
                RadioHelper.playSongOnRadio(getContext(), data.getTrackId(), String.valueOf(data.getChannelId()));
            }
        });
    }
}
