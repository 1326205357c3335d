/*
 * Holds the three text views of a trending keyword row: rank, keyword and rank change. They are
 * looked up once by id so binding code can set them without repeated view searches.
 */
package com.valrelor.beat.widgets.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valrelor.beat.R;

public final class TrendingKeywordItemViewHolder extends RecyclerView.ViewHolder {
    public TextView txtKeyword;
    public TextView txtRank;
    public TextView txtRankDelta;

    public TrendingKeywordItemViewHolder(View itemView) {
        super(itemView);
        this.txtRank = (TextView) itemView.findViewById(R.id.txt_rank);
        this.txtKeyword = (TextView) itemView.findViewById(R.id.txt_keyword);
        this.txtRankDelta = (TextView) itemView.findViewById(R.id.txt_rank_delta);
    }
}
