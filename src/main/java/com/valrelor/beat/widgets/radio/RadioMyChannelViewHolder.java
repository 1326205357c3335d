/*
 * A RecyclerView row that holds a horizontal inner list of fixed-size channel cards. The
 * constructor sizes the row, creates an empty `items` list and attaches `myChannelAdapter`. Cards
 * are drawn from whatever `items` holds at bind time, so callers that change the list must notify
 * the adapter. Each bind fills a card's title and cover view, sets a delegate that logs
 * impressions and toggles the title marquee, routes taps to the shared click listener, and sets
 * margins from the card's position.
 */
package com.valrelor.beat.widgets.radio;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrelor.beat.R;
import com.valrelor.beat.api.model.ImpressFeedbackModel;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.helpers.RadioHelper;
import com.valrelor.beat.widgets.MarqueeTextView;

import java.util.ArrayList;
import java.util.List;

public final class RadioMyChannelViewHolder extends RecyclerView.ViewHolder {

    private RecyclerView listView;
    private RadioService radioService;
    private String radioSessionId;

    /**
     * Horizontal gap on each side of every card; the first and last cards use extraMargin on their
     * outer side instead.
     */
    private int defaultMargin;
    private int extraMargin;

    private RadioChannelListItemClickListener onRadioChannelListItemClickListener;

    /**
     * Null entries are allowed: they are bound as invisible cards that still take up a slot.
     */
    public List<RadioChannel> items;

    private int channelItemWidth;
    private int channelContainerHeight;

    public RadioMyChannelViewHolder(View itemView, int channelItemWidth, int channelContainerHeight, int defaultMargin, int extraMargin, RadioService radioService, String radioSessionId, RadioChannelListItemClickListener onRadioChannelListItemClickListener) {
        super(itemView);

        this.radioService = radioService;
        this.radioSessionId = radioSessionId;

        this.channelItemWidth = channelItemWidth;
        this.channelContainerHeight = channelContainerHeight;

        this.defaultMargin = defaultMargin;
        this.extraMargin = extraMargin;

        this.onRadioChannelListItemClickListener = onRadioChannelListItemClickListener;

        this.itemView.setTag("alpha_changing");

        listView = (RecyclerView) itemView.findViewById(R.id.view_radio_my_channel_item_list);

        // Create empty list.
        this.items = new ArrayList<RadioChannel>();

        // Prepare RecyclerView Adapter.
        myChannelAdapter = new RadioMyChannelAdapter();

        // Adjust size.
        final ViewGroup.LayoutParams layoutParams = this.itemView.getLayoutParams();
        layoutParams.height = channelContainerHeight;
        this.itemView.setLayoutParams(layoutParams);

        // Initialize RecyclerView.
        final LinearLayoutManager LLM = new LinearLayoutManager(this.itemView.getContext());
        LLM.setOrientation(LinearLayoutManager.HORIZONTAL);
        listView.setLayoutManager(LLM);

        // The adapter is set after `items` exists because getItemCount reads it during layout.
        listView.setAdapter(myChannelAdapter);
    }

    public RadioMyChannelAdapter myChannelAdapter;

    public final class RadioMyChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating with the parent but not attaching gives RecyclerView.LayoutParams, which
            // ChannelItemViewHolder and the margin code cast to.
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_radio_card_channel, parent, false);
            return new ChannelItemViewHolder(view, channelItemWidth, channelContainerHeight);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ChannelItemViewHolder channelItemViewHolder = (ChannelItemViewHolder) holder;
            final RadioChannel channelItem = items.get(position);

            final RadioService radioService = RadioMyChannelViewHolder.this.radioService;
            final String radioSessionId = RadioMyChannelViewHolder.this.radioSessionId;
            final RadioChannelListItemClickListener radioChannelListItemClickListener = RadioMyChannelViewHolder.this.onRadioChannelListItemClickListener;

            // INVISIBLE rather than GONE keeps the card's width, so the cards after it do not
            // shift.
            if (channelItem == null) {
                channelItemViewHolder.itemView.setVisibility(View.INVISIBLE);
            }
            else {
                channelItemViewHolder.itemView.setVisibility(View.VISIBLE);

                channelItemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (radioChannelListItemClickListener != null) {

                            // The channel and last cover track are read from the cover view at tap
                            // time; lastCoverTrackId is null while no cover is loaded.
                            final RadioChannel radioChannel = channelItemViewHolder.channelCoverView.mRadioChannel;
                            final String lastCoverTrackId = (channelItemViewHolder.channelCoverView.radioChannelCover != null ? channelItemViewHolder.channelCoverView.radioChannelCover.getTrackId() : null);

                            radioChannelListItemClickListener.onChannelItemClickListener(radioChannel, lastCoverTrackId);
                        }
                    }
                });

                channelItemViewHolder.title.setText(channelItem.getName());
                channelItemViewHolder.channelCoverView.setRadioChannel(channelItem, radioService, radioSessionId);

                // A new delegate is set on every bind. An id of -1 skips impression feedback, but
                // the marquee still starts.
                channelItemViewHolder.channelCoverView.setDelegate(new RadioChannelCoverView.ChannelCoverImageDelegate() {
                    @Override
                    public void onAttach(int channelId) {
                        if (channelId != -1) {
                            RadioHelper.RadioChannelImpressFeedbackHelper.getInstance().addFeedbackModel(new ImpressFeedbackModel(channelId));
                        }

                        channelItemViewHolder.title.setMarquee(true);
                    }
                    @Override
                    public void onDetach() {
                        channelItemViewHolder.title.setMarquee(false);
                    }
                });
            }

            // Process the case which itemView is rebinding.
            channelItemViewHolder.channelCoverView.checkNowPlayingView();

            // Example with extraMargin 16 and defaultMargin 4: the first card gets left 16 and
            // right 4, the last gets left 4 and right 16, and the others get 4 on both sides. With
            // one item, position 0 is also the last, and the first branch wins.
            if (position == 0) {
                channelItemViewHolder.setExtraMarginForBothEnd(RadioMyChannelViewHolder.this.extraMargin, RadioMyChannelViewHolder.this.defaultMargin, true);
            }
            else if (position == this.getItemCount() - 1) {
                channelItemViewHolder.setExtraMarginForBothEnd(RadioMyChannelViewHolder.this.extraMargin, RadioMyChannelViewHolder.this.defaultMargin, false);
            }
            else {
                final int margin = RadioMyChannelViewHolder.this.defaultMargin;

                // Margins are written on every bind because holders move between positions and
                // would otherwise keep an end card's extra margin.
                final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) channelItemViewHolder.itemView.getLayoutParams();
                layoutParams.leftMargin = margin;
                layoutParams.rightMargin = margin;
                channelItemViewHolder.itemView.setLayoutParams(layoutParams);
            }
        }

        @Override
        public final int getItemCount() {
            // The count includes null entries, which are bound as invisible cards.
            return RadioMyChannelViewHolder.this.items.size();
        }
    }

    /**
     * Holds one card, with a fixed width and height; the adapter passes the row container height
     * as the card height.
     */
    public static final class ChannelItemViewHolder extends RecyclerView.ViewHolder {

        /**
         * Refers to the same view as the inherited itemView.
         */
        View itemView;
        RadioChannelCoverView channelCoverView;
        MarqueeTextView title;

        public ChannelItemViewHolder(View itemView, int channelItemWidth, int channelItemHeight) {
            super(itemView);

            // Don't let item width and height wrap!
            final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            layoutParams.width = channelItemWidth;
            layoutParams.height = channelItemHeight;
            itemView.setLayoutParams(layoutParams);

            this.itemView = itemView;

            this.title = (MarqueeTextView) itemView.findViewById(R.id.view_radio_card_item_title_main_text);

            this.channelCoverView = (RadioChannelCoverView) itemView.findViewById(R.id.view_radio_card_item_media_container);
        }

        /**
         * startEnd true puts the extra margin on the left (first card); false puts it on the right
         * (last card).
         */
        public final void setExtraMarginForBothEnd(int extraMargin, int defaultMargin, boolean startEnd) {
            final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();

            if (startEnd) {
                layoutParams.leftMargin = extraMargin;
                layoutParams.rightMargin = defaultMargin;
            }
            else {
                layoutParams.leftMargin = defaultMargin;
                layoutParams.rightMargin = extraMargin;
            }

            itemView.setLayoutParams(layoutParams);
        }
    }
}
