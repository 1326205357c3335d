/*
 * Holds the cover image, artist and title views of a trending track card. The fields are final, so
 * each holder stays tied to the views found in its constructor. TrackClickListener reads this
 * holder's item view for its context.
 */
package com.valrelor.beat.widgets.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.joooonho.SelectableRoundedImageView;

public final class TrendingTrackItemViewHolder extends RecyclerView.ViewHolder {
    public final SelectableRoundedImageView imgTrendingTrack;
    public final TextView txtTrendingArtist;
    public final TextView txtTrendingTrack;

    public TrendingTrackItemViewHolder(View itemView) {
        super(itemView);
        this.imgTrendingTrack = (SelectableRoundedImageView) itemView.findViewById(R.id.img_trending_track);
        this.txtTrendingArtist = (TextView) itemView.findViewById(R.id.txt_trending_artist);
        this.txtTrendingTrack = (TextView) itemView.findViewById(R.id.txt_trending_track);
    }
}
