/*
 * Holds the section views of the trending keyword block: the nested RecyclerView that lists
 * keywords and the section title. They are found by the same ids the store section rows use.
 */
package com.valrelor.beat.widgets.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valrelor.beat.R;

public final class TrendingKeywordViewHolder extends RecyclerView.ViewHolder {
    public RecyclerView sectionItemRecyclerView;
    public TextView sectionTitleTextView;

    public TrendingKeywordViewHolder(View itemView) {
        super(itemView);
        this.sectionItemRecyclerView = (RecyclerView) itemView.findViewById(R.id.section_item_list);
        this.sectionTitleTextView = (TextView) itemView.findViewById(R.id.txt_store_toolbar);
    }
}
