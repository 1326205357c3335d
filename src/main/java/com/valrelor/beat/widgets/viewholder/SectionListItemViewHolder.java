/*
 * Holds the views of one track row in a store section list: cover, title, subtitle, order number,
 * star button and option menu button.
 */
package com.valrelor.beat.widgets.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.widgets.CircleImageView;

public final class SectionListItemViewHolder extends RecyclerView.ViewHolder {
    public CircleImageView imageView;
    public TextView txtTitle;
    public TextView txtSubTitle;
    public TextView txtOrder;
    public ImageView btnTrackStar;
    public ImageView btnOptionMenu;

    private View clickableArea;

    public SectionListItemViewHolder(View itemView) {
        super(itemView);

        this.clickableArea = itemView.findViewById(R.id.store_section_list_track_info_wrapper);
        this.imageView = (CircleImageView) itemView.findViewById(R.id.store_section_list_track_album_cover);
        this.txtTitle = (TextView) itemView.findViewById(R.id.store_section_item_txt_entity_title);
        this.txtSubTitle = (TextView) itemView.findViewById(R.id.store_section_item_txt_entity_sub_title);
        itemView.findViewById(R.id.btn_play_radio);
        this.txtOrder = (TextView) itemView.findViewById(R.id.txt_entity_order);
        this.btnTrackStar = (ImageView) itemView.findViewById(R.id.store_section_list_track_btn_star);
        this.btnOptionMenu = (ImageView) itemView.findViewById(R.id.store_list_item_btn_option_menu);
    }

    /**
     * Sets btn_star_y_small when isStar is true and btn_star_g_small otherwise; call it on each
     * bind so a reused row does not keep the previous track's star.
     */
    public final void updateStarButton(boolean isStar) {
            this.btnTrackStar.setImageResource( isStar ?R.drawable.btn_star_y_small : R.drawable.btn_star_g_small );
    }

    /**
     * Puts the listener on the info area and the cover image, so a tap on either triggers it; this
     * holder keeps no play button reference.
     */
    public final void setOnPlayRadioClickListener(View.OnClickListener clickListener) {
        clickableArea.setOnClickListener(clickListener);
        imageView.setOnClickListener(clickListener);
    }
}
