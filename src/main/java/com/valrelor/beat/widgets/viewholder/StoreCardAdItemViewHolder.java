/*
 * Holds the cover image of a card ad row and the radio session id used when reporting click and
 * exposure feedback for that ad.
 */
package com.valrelor.beat.widgets.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valrelor.beat.R;
import com.valrelor.beat.caches.CacheUtil;
import com.joooonho.SelectableRoundedImageView;

public final class StoreCardAdItemViewHolder extends RecyclerView.ViewHolder {
    public SelectableRoundedImageView roundedImageView;
    /**
     * The field is package-private so the ad listeners can read it and refill it from preferences
     * when empty. It starts from the cached "radio.session.id" entry.
     */
    String radioSessionId;

    public StoreCardAdItemViewHolder(View itemView) {
        super(itemView);
        this.roundedImageView = (SelectableRoundedImageView) itemView.findViewById(R.id.view_beatv_item_car_ad_cover);
        this.radioSessionId = (String) CacheUtil.getInstance().getCachedObject("radio.session.id");
    }
}
