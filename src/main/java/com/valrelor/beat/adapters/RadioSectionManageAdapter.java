/*
 * Builds the flat row list for a radio-channel management screen and binds header and channel rows
 * into a RecyclerView. makeCompatItems turns the selected and extra channel lists into one of two
 * lists: a sectioned list (header, selected channels, header, extra channels) or a single filtered
 * list. The result is held in compatItems, which getItemCount, getItemViewType, onBindViewHolder
 * and onMove all index by adapter position. Binding posts add and delete requests on the EventBus
 * and fills cover URLs from a per-channel cache, stored preferences or a cover request. Dragging a
 * selected channel's handle starts a drag through the inherited listener, and onMove swaps rows in
 * compatItems and selectedChannelIds together.
 */
package com.valrelor.beat.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.model.RadioManageChannelItemCompat;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.utils.ScreenUtil;
import com.valrelor.beat.widgets.radio.RadioChannelRowView;
import com.valrelor.beat.widgets.radio.RadioChannelCoverUpdater;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RadioSectionManageAdapter extends DraggableRecyclerAdapter<RecyclerView.ViewHolder> {
    /**
     * Channels the user has chosen; their count decides whether rows may still be checked, and
     * they form the first section when not searching.
     */
    private List<RadioChannel> selectedChannels;
    private List<RadioChannel> extraChannels;
    /**
     * Ids in the user's channel order. A row is shown in mode 1 when its id is here, and onMove
     * reorders this list alongside compatItems, so its order must match the order of the selected
     * channel rows.
     */
    private List<Integer> selectedChannelIds;
    private String radioSessionId;
    /**
     * Rows currently shown. The list is rebuilt only when a caller assigns makeCompatItems() to
     * it, so changes to filter or searching take effect only after that assignment and a notify
     * call.
     */
    public List<RadioManageChannelItemCompat> compatItems;
    /**
     * Cover URL cache keyed by channel id, filled in onBindViewHolder from the stored last-cover
     * pair.
     */
    private Map<Integer, String> coverUrls = new HashMap<>();
    private boolean searching = false;
    /**
     * Case-insensitive name filter; any non-empty value switches makeCompatItems to the flat
     * filtered list.
     */
    public String filter = "";

    /**
     * Row for section titles, built in code as a vertical LinearLayout with a fixed-height title
     * above an optional description.
     */
    final class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView txtDescription;
        TextView txtTitle;
        private LinearLayout container;

        public HeaderViewHolder(View view) {
            super(view);
            container = (LinearLayout) view;
            RecyclerView.LayoutParams containerParams =
                    new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            containerParams.leftMargin = ScreenUtil.toPx(8);
            container.setGravity(Gravity.CENTER_VERTICAL);
            container.setLayoutParams(containerParams);
            container.setOrientation(LinearLayout.VERTICAL);

            Context context = itemView.getContext();
            Resources resources = context.getResources();
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    resources.getDimensionPixelSize(R.dimen.actionbar_compat_height));
            txtTitle = new TextView(context);
            txtTitle.setGravity(Gravity.CENTER_VERTICAL);
            txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            txtTitle.setTextColor(resources.getColor(R.color.beat_white));
            txtTitle.setLayoutParams(titleParams);

            txtDescription = new TextView(context);
            txtDescription.setGravity(Gravity.CENTER_VERTICAL);
            txtDescription.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            txtDescription.setTextColor(resources.getColor(R.color.warm_gray));
            txtDescription.setPadding(0, 0, 0, ScreenUtil.toPx(9));

            container.addView(txtTitle);
            container.addView(txtDescription);
        }
    }

    /**
     * Row for one channel; addable is recomputed on every bind and decides whether the check
     * control is hidden.
     */
    final class ChannelViewHolder extends RecyclerView.ViewHolder {
        RadioChannelRowView itemView;
        boolean addable = true;

        public ChannelViewHolder(RadioChannelRowView itemView) {
            super(itemView);
            this.itemView = itemView;
        }
    }

    public RadioSectionManageAdapter(List<RadioChannel> mychannels, List<RadioChannel> unselected, List<Integer> mychannelIds, String radioSessionId) {
        selectedChannels = mychannels;
        extraChannels = unselected;
        selectedChannelIds = mychannelIds;
        this.radioSessionId = radioSessionId;
        // Field initializers have already run, so filter is empty and searching is false, and the
        // first list built is always the sectioned one.
        compatItems = makeCompatItems();
        coverUrls = new HashMap<>();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        // View type 0 is a header and 1 a channel, matching getItemViewType; any other type yields
        // no holder.
        switch (viewType) {
            case 0: {
                return new HeaderViewHolder(new LinearLayout(context));
            }
            case 1: {
                return new ChannelViewHolder(new RadioChannelRowView(context));
            }
        }
        return null;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final RadioManageChannelItemCompat item = compatItems.get(position);
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;
            String title = item.headerText;
            String desc = item.headerDescription;
            headerViewHolder.txtTitle.setText(title);
            headerViewHolder.txtDescription.setText(desc);
            // Empty or null descriptions collapse with GONE so the header takes only the title's
            // height; the else branch restores visibility on a recycled holder.
            if (TextUtils.isEmpty(desc)) {
                headerViewHolder.txtDescription.setVisibility(View.GONE);
            } else {
                headerViewHolder.txtDescription.setVisibility(View.VISIBLE);
            }
        } else if (holder instanceof ChannelViewHolder) {
            final ChannelViewHolder viewHolder = (ChannelViewHolder) holder;
            // Checking stays possible only while fewer than 100 channels are selected; for
            // example, at 100 every row hides its check control.
            viewHolder.addable = selectedChannels.size() < 100;

            boolean myChannel = item.mychannel;
            final RadioChannel channel = item.channel;
            // The drag handle shows only for rows in the selected section and never while
            // searching; in the filtered list every row has mychannel false anyway.
            viewHolder.itemView.setHideHandle(!myChannel || searching);
            viewHolder.itemView.setMode(this.selectedChannelIds.contains(channel.getId()) ? 1 : 0);
            viewHolder.itemView.setHideCheck(!viewHolder.addable);
            viewHolder.itemView.setChannel(channel, radioSessionId);
            // A fresh listener is set on each bind; add posts code 0 and delete posts code 1 with
            // the channel id, and whoever handles the event makes the list changes.
            viewHolder.itemView.setOnChannelEditListener(new RadioChannelRowView.OnChannelEditListener() {
                @Override
                public void onAddChannel(RadioChannel channel) {
                    EventBus.getDefault().post(new Events.RadioChannelEditedEvent(0, channel.getId()));
                }

                @Override
                public void onDeleteChannel(RadioChannel channel) {
                    EventBus.getDefault().post(new Events.RadioChannelEditedEvent(1, channel.getId()));
                }
            });

            // Cover lookup order is the in-memory cache, then the stored last cover for the
            // channel, then a cover request whose result goes to RadioChannelCoverUpdater for this
            // row. Only the stored pair's second value is cached here.
            if(coverUrls.get(channel.getId()) == null) {
                Pair<String, String> lastSong = BeatPreference.getLastRadioChannelCover(viewHolder.itemView.getContext(), channel.getId());
                if(lastSong == null) {
                    // No cached cover: request it from the radio service
                    RadioChannelRowView rowView = viewHolder.itemView;
                    BeatApp.getInstance().then(rowView.radioService.getCover(rowView.radioSessionId, rowView.channel.getId(),
                            BeatPreference.getRadioSlotId(rowView.channel.getId())), new RadioChannelCoverUpdater(rowView));
                } else
                    coverUrls.put(channel.getId(), lastSong.second);
            }
            // May pass null when no cover is cached yet.
            viewHolder.itemView.setCoverUrl(coverUrls.get(channel.getId()));

            final View dragger = viewHolder.itemView.btnChannelDrag;
            // Visibility is read after setHideHandle above, so hidden handles get no touch
            // listener.
            if(dragger != null && dragger.getVisibility() != View.GONE) {
                dragger.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        // Starting the drag on ACTION_DOWN lets the row be dragged from the handle
                        // without a long press; returning false leaves the event to other
                        // handlers.
                        if(MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                            if (listener != null) {
                                listener.onStartDrag(viewHolder);
                            }
                        }
                        return false;
                    }
                });
            }
        }
    }

    /**
     * With no filter and no search, the list is the "my channels" header, each selected channel
     * flagged mychannel, a second header with the maximum-channel description, then each extra
     * channel. Otherwise selected and extra channels are merged and kept when the lowercased name
     * contains the lowercased filter, all flagged false. For example, filter "Jazz" keeps "Smooth
     * jazz", and an empty filter while searching keeps every channel.
     */
    public List<RadioManageChannelItemCompat> makeCompatItems() {
        List<RadioManageChannelItemCompat> items = new ArrayList<>();
        if(TextUtils.isEmpty(filter) && !searching) {
            Resources resources = BeatApp.getInstance().getResources();
            items.add(new RadioManageChannelItemCompat(resources.getString(R.string.my_channels)));
            for (RadioChannel channel : selectedChannels) {
                items.add(new RadioManageChannelItemCompat(true, channel));
            }
            items.add(new RadioManageChannelItemCompat(resources.getString(R.string.select_channel), resources.getString(R.string.desc_maximum_my_channels)));
            for (RadioChannel channel : extraChannels) {
                items.add(new RadioManageChannelItemCompat(false, channel));
            }
        } else {
            List<RadioChannel> radioChannels = new ArrayList<>();
            radioChannels.addAll(selectedChannels);
            radioChannels.addAll(extraChannels);
            for(RadioChannel channel : radioChannels) {
                if(channel.getName().toLowerCase().contains(filter.toLowerCase()))
                    items.add(new RadioManageChannelItemCompat(false, channel));
            }
        }

        return items;
    }

    @Override
    public final int getItemCount() {
        return this.compatItems.size();
    }

    /**
     * Clears the filter but leaves compatItems as it is; callers rebuild it with makeCompatItems
     * afterwards.
     */
    public final void setSearching(boolean searching) {
        this.searching = searching;
        this.filter = "";
    }

    @Override
    public final int getItemViewType(int position) {
        RadioManageChannelItemCompat item = compatItems.get(position);
        // Maps the item type to the view types used in onCreateViewHolder; unknown types give -1.
        return RadioManageChannelItemCompat.ITEM_TYPE.HEADER.equals(item.type) ? 0 :
               RadioManageChannelItemCompat.ITEM_TYPE.CHANNEL.equals(item.type) ? 1 :
               -1;
    }

    @Override
    public final boolean onMove(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        final int fromPosition = source.getAdapterPosition();
        int toPosition = target.getAdapterPosition();
        boolean result = false;

        // Moves are accepted only onto channel rows of the selected section, so a selected channel
        // cannot cross into a header or the extra section.
        if(target instanceof ChannelViewHolder && compatItems.get(toPosition).mychannel) {
            RadioManageChannelItemCompat item = compatItems.get(fromPosition);

            // Relies on the row's channel id being in selectedChannelIds at the index that matches
            // its row order.
            int channelPositionFrom = selectedChannelIds.indexOf(item.channel.getId());
            int channelPositionTo = channelPositionFrom;

            // Items only ever move one step towards the target
            if (fromPosition < toPosition) {
                // Example: dragging from row 2 towards row 5 swaps rows 2 and 3, and swaps ids k
                // and k+1 below.
                toPosition = fromPosition + 1;
                channelPositionTo = channelPositionFrom + 1;
                Collections.swap(compatItems, fromPosition, toPosition);
            } else {
                toPosition = fromPosition - 1;
                channelPositionTo = channelPositionFrom - 1;
                Collections.swap(compatItems, fromPosition, toPosition);
            }

            // The id list is swapped by the same one step, keeping it in line with the row order.
            Collections.swap(selectedChannelIds, channelPositionFrom, channelPositionTo);


            // Reports the one-step move actually made, not the requested target, so the view
            // animates only what changed.
            notifyItemMoved(fromPosition, toPosition);
            result = true;
        }

        return result;
    }
}
