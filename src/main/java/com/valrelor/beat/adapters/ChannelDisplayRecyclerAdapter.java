/*
 * Shows channel display ads in a RecyclerView as square tiles sized to the parent's height.
 * Binding a tile reports an "expose" feedback while isParentStateOpen is true. Tapping it reports
 * a "click" after opening the ad's landing URL. Both reports go through feedbackForAd, tagged with
 * the radio session given to the constructor.
 */
package com.valrelor.beat.adapters;

import com.valrelor.beat.helpers.CPCHelper;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.InternalWebviewActivity;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.services.RadioService;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public final class ChannelDisplayRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<RadioAd> items;
    private String radioSessionId;
    /**
     * Callers set this to false to stop "expose" reports, for example while the container is
     * collapsed.
     */
    public boolean isParentStateOpen = true;

    public ChannelDisplayRecyclerAdapter(Context context, List<RadioAd> items, String radioSessionId) {
        this.context = context;
        this.items = items;
        this.radioSessionId = radioSessionId;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_channel_da_item, parent, false);
        // Both sides use the parent's height, so each tile is a square as tall as the list.
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(parent.getHeight(), parent.getHeight());
        rootView.setLayoutParams(lp);
        ChannelDisplayItemViewHolder viewHolder = new ChannelDisplayItemViewHolder(rootView);
        return viewHolder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ChannelDisplayItemViewHolder holder = (ChannelDisplayItemViewHolder)viewHolder;

        final RadioAd metaAd = items.get(position);

        // The null branch also clears the click listener, so a recycled holder cannot trigger a
        // previous ad's landing.
        if(metaAd == null){
            holder.title.setText("");
            ImageLoader.getInstance().displayImage("", holder.image);
            holder.rootView.setOnClickListener(null);
        }
        else{
            final String adId = metaAd.getId();
            // The report is sent on every bind, so a tile scrolled away and back is reported
            // again.
            if (isParentStateOpen) {
                feedbackForAd(adId, "expose");
            }
            holder.title.setText(metaAd.getName());
            ImageLoader.getInstance().displayImage(metaAd.getImageUrl(), holder.image);
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // CPCHelper gets the first chance at the landing URL. Only when it returns
                    // false is the internal web view started. The click is reported either way.
                    if (!CPCHelper.handleBpcLanding(context, metaAd.getLandingUrl(), null)) {
                        context.startActivity(InternalWebviewActivity.getWebOpenIntent(context, metaAd.getLandingUrl(), radioSessionId, metaAd.getId(), true));
                    }
                    feedbackForAd(adId, "click");
                }
            });
        }
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    /**
     * Each call builds a new RadioService and hands its feedbackAd request to BeatApp.then,
     * passing null as the second argument.
     */
    public final void feedbackForAd(String radioAdId, String type) {
        RadioService service = new RadioService(BeatApp.getInstance());

        BeatApp.getInstance().then(service.feedbackAd(radioSessionId, radioAdId, type), null);
    }

    /**
     * The holder keeps rootView so that onBindViewHolder can attach the click handler to the whole
     * tile.
     */
    static final class ChannelDisplayItemViewHolder extends RecyclerView.ViewHolder {
        private TextView  title;
        private ImageView image;
        View     rootView;

        public ChannelDisplayItemViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            title = (TextView) itemView.findViewById(R.id.view_channel_da_title_tv);
            image = (ImageView) itemView.findViewById(R.id.view_channel_da_bg_iv);
        }

        public final String toString() {
            return super.toString();
        }
    }
}
