/*
 * Holds the rounded cover image of one video row, looked up once from the row view so binding code
 * can load the cover into it.
 */
package com.valrelor.beat.widgets.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valrelor.beat.R;
import com.joooonho.SelectableRoundedImageView;

public final class BeatVVideoItemViewHolder extends RecyclerView.ViewHolder {


    public SelectableRoundedImageView roundedImageView;

    public BeatVVideoItemViewHolder( View view ) {
        super( view );

        roundedImageView = ( SelectableRoundedImageView ) view.findViewById( R.id.view_beatv_item_video_cover );
    }
}
