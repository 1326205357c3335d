/*
 * Builds one row of a vertical list: a title above a horizontally scrolling strip of radio channel
 * tiles. The outer holder fixes the row height, sets up a horizontal LinearLayoutManager and owns
 * both the channel list and the inner adapter, which reads that list by position. The inner
 * adapter makes each tile a square of the given width, loads its cover through the shared
 * ImageLoader, and forwards taps to the click listener. It also widens the outer margin of the
 * first and last tiles.
 */
package com.valrelor.beat.widgets.radio;

import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.RadioChannel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a radio section row: a title and a horizontal list of channels.
 */
public final class RadioSectionViewHolder extends RecyclerView.ViewHolder {
    /**
     * viewWidth is the side length of each square channel tile; containerHeight becomes the fixed
     * height of the whole row.
     */
    private int viewWidth, containerHeight;
    /**
     * defaultMargin goes on both sides of inner tiles and on the inward side of end tiles;
     * extraMargin goes only on the outward side of the first and last tiles.
     */
    private int defaultMargin, extraMargin;

    // listener
    private RadioChannelListItemClickListener onRadioChannelListItemClickListener;

    // UI
    public TextView mainTitle;
    private RecyclerView listView;

    // Data
    public RadioSectionAdapter sectionAdapter;
    /**
     * The inner adapter reads this list directly by position, so after it changes, the adapter
     * must be notified before the strip shows the change.
     */
    public List<RadioChannel> items;

    public RadioSectionViewHolder(View itemView, int viewWidth, int viewHeight, int defaultMargin, int extraMargin, RadioChannelListItemClickListener onRadioChannelListItemClickListener) {
        super(itemView);

        this.viewWidth = viewWidth;
        this.containerHeight = viewHeight;
        this.defaultMargin = defaultMargin;
        this.extraMargin = extraMargin;

        this.onRadioChannelListItemClickListener = onRadioChannelListItemClickListener;

        itemView.setTag("alpha_changing");

        listView = (RecyclerView) itemView.findViewById(R.id.view_radio_section_item_list);

        mainTitle = (TextView) itemView.findViewById(R.id.view_radio_section_main_title);
        items = new ArrayList<RadioChannel>();
        sectionAdapter = new RadioSectionAdapter();

        // The row's height is forced to the given height, whatever the layout file declares.
        ViewGroup.LayoutParams itemLp = itemView.getLayoutParams();
        itemLp.height = this.containerHeight;
        itemView.setLayoutParams(itemLp);

        LinearLayoutManager layoutManager = new LinearLayoutManager(itemView.getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(sectionAdapter);
    }

    /**
     * Section Adapter class
     */
    public final class RadioSectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RadioSectionChannelItemViewHolder viewHolder = new RadioSectionChannelItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_radio_item_section_item, parent, false));

            int width = viewWidth;

            // Inflating with the parent and attachToRoot false gives the tile
            // RecyclerView.LayoutParams, which this cast depends on; width and height both take
            // viewWidth, so each tile is square.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)viewHolder.container.getLayoutParams();
            params.width = width;
            params.height = width;
            viewHolder.container.setLayoutParams(params);

            return viewHolder;
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final RadioSectionChannelItemViewHolder viewHolder = (RadioSectionChannelItemViewHolder)holder;
            final RadioChannel radioChannel = items.get(position);

            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    onRadioChannelListItemClickListener.onChannelItemClickListener(radioChannel, null);
                }
            });

            viewHolder.imageUrl = radioChannel.getCoverUrl();
            viewHolder.previousLoadChannelId = -1;
            // Clearing the bitmap keeps a recycled tile from showing the previous channel's cover
            // while the new one loads.
            viewHolder.channelView.setImageBitmap(null);

            viewHolder.mChannelId = radioChannel.getId();

            // check if the same image
            if(viewHolder.previousLoadChannelId != viewHolder.mChannelId) {
                // clear before loading to same image view
                ImageLoader.getInstance().cancelDisplayTask(viewHolder.channelView);
                // Each bind builds fresh options from the app defaults, adding the album
                // placeholder to show when loading fails.
                ImageLoader.getInstance().displayImage(viewHolder.imageUrl, viewHolder.channelView, BeatApp.getDefaultChannelImageOptions().showImageOnFail(R.drawable.placeholder_album).build(), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        // Records which channel's cover finished loading into this tile.
                        viewHolder.previousLoadChannelId = viewHolder.mChannelId;
                    }
                });
            }

            // wider outer margin for the first and last items
            if (position == 0) {
                viewHolder.setExtraMarginForBothEnd(extraMargin, defaultMargin, true);
            } else if (position == getItemCount() - 1) {
                viewHolder.setExtraMarginForBothEnd(extraMargin, defaultMargin, false);
            } else {
                int margin = defaultMargin;
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams)viewHolder.container.getLayoutParams();
                lp.leftMargin = margin;
                lp.rightMargin = margin;
                viewHolder.container.setLayoutParams(lp);
            }
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }
    }

    /**
     * Holds a tile's views plus the channel id and cover URL from its latest bind.
     */
    static final class RadioSectionChannelItemViewHolder extends RecyclerView.ViewHolder {
        View container;

        ImageView channelView;

        /**
         * -1 means no channel has been bound or loaded into this tile yet.
         */
        int mChannelId = -1;
        int previousLoadChannelId = -1;

        String imageUrl;

        public RadioSectionChannelItemViewHolder(View itemView) {
            super(itemView);
            container = itemView;
            channelView = (ImageView)itemView.findViewById(R.id.view_radio_item_section_item_image);

        }

        /**
         * firstMargin is the wide outer margin: isFirst puts it on the left, otherwise on the
         * right, and the other side gets defaultMargin.
         */
        public final void setExtraMarginForBothEnd(int firstMargin, int defaultMargin, boolean isFirst) {
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams)container.getLayoutParams();
            if(isFirst) {
                lp.leftMargin = firstMargin;
                lp.rightMargin = defaultMargin;
            } else {
                lp.leftMargin = defaultMargin;
                lp.rightMargin = firstMargin;
            }

            container.setLayoutParams(lp);
        }
    }
}
