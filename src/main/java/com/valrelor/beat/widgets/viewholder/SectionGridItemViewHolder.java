/*
 * Holds the views of one grid item in a store section and wires its two actions: a play radio
 * button, and opening the item's info, which both the image and the info area trigger.
 */
package com.valrelor.beat.widgets.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrelor.beat.R;

public final class SectionGridItemViewHolder extends RecyclerView.ViewHolder{
    public View clickableArea;
    public ImageView imageView;
    public TextView txtTitle;
    public TextView txtSubTitle;

    private View btnPlayRadio;
    /**
     * Public flag that callers set and read; nothing in this holder changes it.
     */
    public boolean longPressed;

    public SectionGridItemViewHolder(View itemView) {
        super(itemView);

        this.clickableArea = itemView.findViewById(R.id.store_section_list_track_info_wrapper);
        this.imageView = (ImageView) itemView.findViewById(R.id.store_section_list_track_album_cover);
        this.txtTitle = (TextView) itemView.findViewById(R.id.store_section_item_txt_entity_title);
        this.txtSubTitle = (TextView) itemView.findViewById(R.id.store_section_item_txt_entity_sub_title);
        this.btnPlayRadio = itemView.findViewById(R.id.btn_play_radio);
    }

    public final void setOnPlayRadioClickListener(View.OnClickListener clickListener) {
        btnPlayRadio.setOnClickListener( clickListener );
    }

    /**
     * The same listener goes on both the image and the text area, so a tap on either opens the
     * info.
     */
    public final void setOnOpenInfoClickListener(View.OnClickListener clickListener) {
        imageView.setOnClickListener( clickListener );
        clickableArea.setOnClickListener( clickListener );
    }

}
