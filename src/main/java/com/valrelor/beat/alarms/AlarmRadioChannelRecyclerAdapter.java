/*
 * Supplies channel tiles for a RecyclerView that scrolls as if endless. It reports
 * Integer.MAX_VALUE items and maps each position onto channelList by modulo, so the channels
 * repeat in order. Each tile is a square of the configured cover size, shows the channel name, and
 * is activated when its id matches initialChannelId. The cover comes from a URL cached in
 * BeatPreference when one exists, and otherwise is fetched through RadioService and then cached.
 * The image view's tag holds the bound channel, so a fetch that completes late draws only if the
 * view still shows that channel.
 */
package com.valrelor.beat.alarms;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.model.RadioChannelCover;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.concurrent.CompleteCallable;
import com.valrelor.beat.helpers.ImageHelper;
import com.valrelor.beat.helpers.ViewSizeHelper;
import com.valrelor.beat.preference.BeatPreference;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public final class AlarmRadioChannelRecyclerAdapter extends RecyclerView.Adapter {
    final Context context;
    private RadioService radioService;
    final int albumCoverSize;
    final DisplayImageOptions channelImageOptions;
    private final List<RadioChannel> channelList;
    private final String radioSessionId;
    /**
     * Not final, so it can be changed after construction. Because it is read on every bind, a
     * change appears once rows are rebound, and a value of 0 or below activates no tile.
     */
    int initialChannelId;

    public AlarmRadioChannelRecyclerAdapter(Context context, List<RadioChannel> channelList, int initialChannelId, String radioSessionId) {
        BeatApp.getInstance();
        channelImageOptions = BeatApp.getDefaultChannelImageOptions().build();
        this.context = context;
        radioService = new RadioService(context);
        this.channelList = channelList;
        this.radioSessionId = radioSessionId;
        this.initialChannelId = initialChannelId;
        // The same size is used both for each tile's square layout and for the sized cover URL
        // requested after a fetch.
        this.albumCoverSize = ViewSizeHelper.getInstance().getValue("ALARM_CHANNEL_COVER_SIZE");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AlarmRadioChannelItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_alarm_radio_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final AlarmRadioChannelItemViewHolder holder0 = (AlarmRadioChannelItemViewHolder) holder;
        if (getItemCount() > 0) {
            final RadioChannel item = getItem(position);

            // Replaces the tile's layout params with a square of albumCoverSize on both sides.
            holder0.itemView.setLayoutParams(new RelativeLayout.LayoutParams(albumCoverSize, albumCoverSize));
            holder0.channelText.setText(item.getName());
            // The initial channel, then the one last picked, is compared on every bind, so
            // recycled rows get the right activated state. Only ids above 0 are considered.
            holder0.itemView.setActivated(initialChannelId > 0 && initialChannelId == item.getId());

            // Cancels any image load still pending on this recycled view before it is re-tagged,
            // so a load started for an earlier channel cannot land here.
            ImageLoader.getInstance().cancelDisplayTask(holder0.channelImage);
            holder0.channelImage.setTag(item);
            Pair<String, String> lastRadioCurrentCover = BeatPreference.getLastRadioChannelCover(context, item.getId());

            // A cached URL is displayed as it was stored. In the fetch path below, the raw cover
            // URL is cached, but a URL resized to albumCoverSize is what gets displayed.
            if (lastRadioCurrentCover != null && lastRadioCurrentCover.second != null) {
                ImageLoader.getInstance().displayImage(lastRadioCurrentCover.second, holder0.channelImage, channelImageOptions);
            } else {
                BeatApp.getInstance().then(
                        radioService.getCover(radioSessionId, item.getId(), BeatPreference.getRadioSlotId(item.getId())),
                        new CompleteCallable<RadioChannelCover>() {
                            @Override
                            public void onComplete(RadioChannelCover cover, Throwable throwable) {
                                if (cover != null && !TextUtils.isEmpty(cover.getCoverUrl())) {
                                    BeatPreference.setLastRadioChannelCover(context, item.getId(), cover.getTrackId(), cover.getCoverUrl());
                                    // Compares by reference with the channel tagged at bind time.
                                    // If the view was rebound to another channel before the fetch
                                    // finished, the result is cached but not drawn.
                                    if (holder0.channelImage.getTag() == item) {
                                        ImageLoader.getInstance().displayImage(ImageHelper.getAlbumCoverUrlBySize(cover.getCoverUrl(), albumCoverSize, albumCoverSize),
                                        holder0.channelImage, channelImageOptions);
                                    }
                                }
                            }
                        });
            }
        }
    }

    @Override
    public int getItemCount() {
        return Integer.MAX_VALUE;
    }

    public RadioChannel getItem(int position) {
        // Example: with 5 channels, position 12 gives index 2. channelList must be non-empty,
        // because a size of 0 makes the modulo throw ArithmeticException.
        return channelList.get(position%channelList.size());
    }


    final class AlarmRadioChannelItemViewHolder extends RecyclerView.ViewHolder {
        ImageView channelImage;
        TextView channelText;
        public AlarmRadioChannelItemViewHolder(View itemView) {
            super(itemView);
            channelImage = (ImageView)itemView.findViewById(R.id.alarm_channel_image);
            channelText = (TextView)itemView.findViewById(R.id.alarm_channel_title);
        }
    }
}
