/*
 * Holds the views of a store section row: a nested RecyclerView for the section's items and the
 * title text view. Both are looked up once in the constructor by their layout ids.
 */
package com.valrelor.beat.widgets.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valrelor.beat.R;

public final class StoreAlbumViewHolder extends RecyclerView.ViewHolder {
    public RecyclerView sectionItemRecyclerView;
    public TextView sectionTitleTextView;

    public StoreAlbumViewHolder(View itemView) {
        super(itemView);
        this.sectionItemRecyclerView = (RecyclerView) itemView.findViewById(R.id.section_item_list);
        this.sectionTitleTextView = (TextView) itemView.findViewById(R.id.txt_store_toolbar);
    }
}
