/*
 * Holds the rounded cover view of a card ad row and the radio session id, seeded from the
 * in-memory cache and filled from preferences by the ad listeners when empty.
 */
package com.valrelor.beat.widgets.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valrelor.beat.R;
import com.valrelor.beat.caches.CacheUtil;
import com.joooonho.SelectableRoundedImageView;

public final class BeatVCardAdItemViewHolder extends RecyclerView.ViewHolder {

    public SelectableRoundedImageView roundedImageView;
    String radioSessionId;

    public BeatVCardAdItemViewHolder(View itemView) {
        super(itemView);
        roundedImageView = (SelectableRoundedImageView) itemView.findViewById(R.id.view_beatv_item_car_ad_cover);
        radioSessionId = (String)CacheUtil.getInstance().getCachedObject("radio.session.id");
    }
}
