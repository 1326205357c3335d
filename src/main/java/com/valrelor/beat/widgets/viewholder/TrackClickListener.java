/*
 * Plays a trending track on the radio when its card is tapped. It uses the holder's view context,
 * the track id captured at construction and the default radio channel.
 */
package com.valrelor.beat.widgets.viewholder;

import android.view.View;

import com.valrelor.beat.helpers.RadioHelper;
import com.valrelor.beat.provider.contents.TrackContent;

public final class TrackClickListener implements View.OnClickListener {
    private TrendingTrackItemViewHolder holder;
    private TrackContent trendingTrack;

    public TrackClickListener(TrendingTrackItemViewHolder holder, TrackContent trendingTrack) {
        this.holder = holder;
        this.trendingTrack = trendingTrack;
    }

    @Override
    public final void onClick(View v) {
        RadioHelper.playSongOnRadio(this.holder.itemView.getContext(), this.trendingTrack.getId(), RadioHelper.getDefaultChannel());
    }
}
