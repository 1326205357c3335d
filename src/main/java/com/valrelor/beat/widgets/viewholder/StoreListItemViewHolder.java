/*
 * Holds the views of a store list section row, the nested list and its title, together with the
 * adapter that backs its items.
 */
package com.valrelor.beat.widgets.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.widgets.StoreListItemRecyclerAdapter;

public final class StoreListItemViewHolder extends RecyclerView.ViewHolder {
    /**
     * The constructor does not set this. The owner must assign it before AdIdLookupCallback
     * succeeds, because that callback inserts ads into this adapter's items.
     */
    public StoreListItemRecyclerAdapter adapter;
    public RecyclerView sectionItemRecyclerView;
    public TextView sectionTitleTextView;

    public StoreListItemViewHolder(View itemView) {
        super(itemView);
        this.sectionItemRecyclerView = (RecyclerView) itemView.findViewById(R.id.section_item_list);
        this.sectionTitleTextView = (TextView) itemView.findViewById(R.id.txt_store_toolbar);
    }
}
