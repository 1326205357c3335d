/*
 * Holds the name, meta text and cover image of one mix row in search results, found in the row
 * view once in the constructor.
 */
package com.valrelor.beat.widgets.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrelor.beat.R;

public final class MixItemViewHolder extends BeatSearchResultViewHolder {

    public TextView mixName, mixMeta;
    public ImageView mixCover;

    public MixItemViewHolder(View view, String keyword) {
        super(view, keyword);


        // Lookups go into locals first, then are copied to the public fields.
        TextView mixName, MixMeta;

        mixName = (TextView) view.findViewById(R.id.mix_name);
        MixMeta = (TextView) view.findViewById(R.id.mix_meta);
        ImageView MixCover =  (ImageView)view.findViewById( R.id.iv_mix_cover );

        this.mixMeta = MixMeta;
        this.mixCover = MixCover;
        this.mixName = mixName;
    }

}
