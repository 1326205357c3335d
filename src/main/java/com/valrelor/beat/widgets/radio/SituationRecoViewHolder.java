/*
 * A row holder for a horizontally scrolling list of situation channels. The holder fixes the row
 * height, and its inner adapter builds square tiles of viewWidth, binds each tile's title, cover
 * image and click handler, and sends an expose analytics event on every bind. items is a public
 * list that the adapter reads directly, so callers fill it and then notify
 * situationRecoListAdapter. The first and last tiles get the wider margin on their outer edge.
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
import com.valrelor.beat.api.model.SituationRecoChannel;
import com.valrelor.beat.helpers.ga.GAHelper;
import com.valrelor.beat.helpers.ga.GAStateMachine;
import com.valrelor.beat.helpers.ga.GAValue;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public final class SituationRecoViewHolder extends RecyclerView.ViewHolder {
    /**
     * Side length of every square tile, in pixels.
     */
    private int viewWidth;
    /**
     * Height applied to the whole row in the constructor.
     */
    private int containerHeight;
    /**
     * Margin used between tiles, on both sides of inner tiles and on the inner side of the end
     * tiles.
     */
    private int defaultMargin;
    /**
     * Wider margin placed on the outer edge of the first and last tiles.
     */
    private int extraMargin;

    private RadioChannelListItemClickListener onRadioChannelListItemClickListener;

    private RecyclerView listView;
    public TextView mainTitle;

    public SituationRecoAdapter situationRecoListAdapter;
    public List<SituationRecoChannel> items;

    public SituationRecoViewHolder(final View itemView, final int viewWidth, final int containerHeight, final int margin, final int extraMargin,
                                   RadioChannelListItemClickListener radioChannelListItemClickListener) {
        super(itemView);

        this.viewWidth = viewWidth;
        this.containerHeight = containerHeight;
        this.defaultMargin = margin;
        this.extraMargin = extraMargin;
        this.onRadioChannelListItemClickListener = radioChannelListItemClickListener;

        itemView.setTag("alpha_changing");

        this.listView = (RecyclerView)itemView.findViewById(R.id.view_radio_situation_reco_item_list);
        this.mainTitle = (TextView)itemView.findViewById(R.id.view_radio_situation_reco_main_title);
        items = new ArrayList<>();

        situationRecoListAdapter = new SituationRecoAdapter();

        // The layout params are edited in place, so itemView must already carry them, as it does
        // when inflated with a parent.
        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        layoutParams.height = containerHeight;
        itemView.setLayoutParams(layoutParams);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(itemView.getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        listView.setLayoutManager(linearLayoutManager);
        listView.setAdapter(situationRecoListAdapter);
    }

    public final class SituationRecoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            // The tile is inflated against the parent without being attached, so it gets
            // RecyclerView.LayoutParams that can be resized to a viewWidth square.
            SituationChannelItemViewHolder situationChannelItemViewHolder =
                    new SituationChannelItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_radio_item_situation_reco_item, parent, false));

            int width = viewWidth;

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams)situationChannelItemViewHolder.container.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = width;
            situationChannelItemViewHolder.container.setLayoutParams(layoutParams);

            return situationChannelItemViewHolder;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only creates this holder type.
            final SituationChannelItemViewHolder viewHolder = (SituationChannelItemViewHolder)holder;
            final SituationRecoChannel situationRecoChannel = items.get(position);

            viewHolder.channelTitle.setText(situationRecoChannel.getDescription());
            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The listener is called without a null check, so the outer holder needs a
                    // non-null listener before any tile is clicked.
                    onRadioChannelListItemClickListener.onSituationChannelItemClickListener(situationRecoChannel);
                    GAHelper.getInstance().sendEvent(new GAStateMachine()
                                    .transition(GAValue.STATE.RADIO)
                                    .peekTransition(GAValue.STATE.TERMINAL),
                            GAValue.EVENT_CATEGORY.SITUATION, "click situation channel",
                            GAHelper.getNameUnderBarIdString(situationRecoChannel.getProperName(), situationRecoChannel.getProperId()),
                            GAHelper.NO_EVENT_VALUE, 0);
                }
            });

            viewHolder.imageUrl = situationRecoChannel.getCoverUrl();
            // previousLoadChannelId is reset to -1 just before the comparison. As a result, the
            // check below passes for every channel whose id is not -1, and the image is requested
            // on each bind.
            viewHolder.previousLoadChannelId = -1;
            viewHolder.channelView.setImageBitmap(null);
            viewHolder.mChannelId = situationRecoChannel.getProperId();

            if(viewHolder.previousLoadChannelId != viewHolder.mChannelId) {
                // Cancelling any pending load on this recycled ImageView stops an earlier
                // channel's cover from landing on the new tile.
                ImageLoader.getInstance().cancelDisplayTask(viewHolder.channelView);

                ImageLoader.getInstance().displayImage(
                        viewHolder.imageUrl, viewHolder.channelView,
                        BeatApp.getDefaultChannelImageOptions().showImageOnFail(R.drawable.placeholder_album).build(),
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                // The channel id is recorded only once the bitmap has loaded; on
                                // failure the placeholder is shown and the id is not recorded.
                                viewHolder.previousLoadChannelId = viewHolder.mChannelId;
                            }
                        }
                );
            }

            // Position 0 gets extraMargin on the left and defaultMargin on the right. The last
            // position gets the reverse, and inner tiles get defaultMargin on both sides. With a
            // single item, the position 0 branch wins, so only its left edge is widened.
            if(position == 0) {
                viewHolder.setExtraMarginForBothEnd(extraMargin, defaultMargin, true);
            } else if (position == getItemCount() - 1) {
                viewHolder.setExtraMarginForBothEnd(extraMargin, defaultMargin, false);
            } else {
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams)viewHolder.container.getLayoutParams();
                layoutParams.leftMargin = defaultMargin;
                layoutParams.rightMargin = defaultMargin;

                viewHolder.container.setLayoutParams(layoutParams);
            }

            // Sent on every bind, so scrolling a tile back into view sends its expose event again.
            GAHelper.getInstance().sendEvent(new GAStateMachine().transition(GAValue.STATE.RADIO).peekTransition(GAValue.STATE.TERMINAL),
                    GAValue.EVENT_CATEGORY.SITUATION, "expose situation channel",
                    GAHelper.getNameUnderBarIdString(situationRecoChannel.getProperName(), situationRecoChannel.getProperId()),
                    GAHelper.NO_EVENT_VALUE, GAHelper.NON_INTERACTIVE_EVENT);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    static final class SituationChannelItemViewHolder extends RecyclerView.ViewHolder {
        View container;
        ImageView channelView;
        private TextView channelTitle;

        String imageUrl;
        /**
         * -1 marks that no channel has been bound or loaded yet.
         */
        int mChannelId = -1;
        int previousLoadChannelId = -1;

        public SituationChannelItemViewHolder(final View itemView) {
            super(itemView);

            this.container = itemView;
            this.channelTitle = (TextView)itemView.findViewById(R.id.view_radio_item_situation_reco_item_tv);
            this.channelView = (ImageView)itemView.findViewById(R.id.view_radio_item_situation_reco_item_image);
        }

        /**
         * Puts longSideMargin on the outer edge, left for the first tile and right for the last,
         * and shortSideMargin on the inner edge.
         */
        public final void setExtraMarginForBothEnd(int longSideMargin, int shortSideMargin, boolean isFirst) {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams)container.getLayoutParams();
            if(isFirst) {
                layoutParams.leftMargin = longSideMargin;
                layoutParams.rightMargin = shortSideMargin;
            } else {
                layoutParams.leftMargin = shortSideMargin;
                layoutParams.rightMargin = longSideMargin;
            }

            container.setLayoutParams(layoutParams);
        }
    }
}
