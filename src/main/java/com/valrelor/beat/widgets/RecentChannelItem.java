/*
 * Shows one recently played radio channel as a tappable row with its name and a cover image loaded
 * asynchronously. The constructor inflates the layout, installs a click handler that starts
 * playback of the bound channel, and then binds the data through setData. setData(RadioChannel)
 * rebinds the same view to another channel. Each bind clears the old cover and asks RadioService
 * for the new one, and a cover that arrives after a rebind is dropped.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.model.RadioSectionChannelCover;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.concurrent.CompleteCallable;
import com.valrelor.beat.helpers.RadioHelper;
import com.valrelor.beat.helpers.beans.RadioChannelPlayParameters;
import com.valrelor.beat.services.impl.context.RadioPlayContext;
import com.nostra13.universalimageloader.core.ImageLoader;

public class RecentChannelItem extends RelativeLayout {
    private ImageView cover;
    private TextView title;
    private RadioChannel radioChannel;
    private RadioHelper.RadioPlayRequestCallback radioPlayCallback;
    /**
     * Public so the owner can show or hide the divider directly.
     */
    public View divider;

    public RecentChannelItem(Context context, RadioChannel channel, RadioHelper.RadioPlayRequestCallback callback) {
        super(context);
        this.radioChannel = channel;
        this.radioPlayCallback = callback;
        inflate(getContext(), R.layout.view_channel_item, this);
        findViewById(R.id.view_channel_item_play_iv);
        title = (TextView) findViewById(R.id.view_channel_item_title_tv);
        cover = (ImageView) findViewById(R.id.view_channel_item_cover);
        divider = findViewById(R.id.recent_track_divider);
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads radioChannel when the tap happens, so after setData(RadioChannel) a tap
                // plays the channel bound now, not the one passed to the constructor.
                final RadioChannelPlayParameters params = new RadioChannelPlayParameters(radioChannel.getId(),
                        null, -1, null, true, null, false, false);
                params.initiatedBy = RadioPlayContext.InitiatedBy.USER;

                RadioHelper.playRadioWithoutUi(params, true, radioPlayCallback);
            }
        });
        setData();
    }

    private void setData() {
        // Cancels any pending image load into this ImageView and blanks it, so a reused row never
        // shows the previous channel's cover while the new one loads.
        ImageLoader.getInstance().cancelDisplayTask(cover);
        cover.setImageBitmap(null);
        // Captured for the identity check in the callback. For example, bind channel A and then
        // rebind to B before A's cover arrives: A's result fails the check and is not displayed.
        final RadioChannel requestedChannel = radioChannel;
        BeatApp.getInstance().then(new RadioService(getContext()).getSectionCover(radioChannel.getId()), new CompleteCallable<RadioSectionChannelCover>() {
            @Override
            public void onComplete(RadioSectionChannelCover result, Throwable error) {
                // A null result, including one that comes with an error, leaves the cover blank.
                if (result != null && requestedChannel == radioChannel) {
                    ImageLoader.getInstance().displayImage(result.getCoverUrl(), cover);
                }
            }
        });
        title.setText(radioChannel.getName());
    }

    public void setData(RadioChannel radioChannel) {
        this.radioChannel = radioChannel;
        setData();
    }
}
