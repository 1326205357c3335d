package com.valrelor.beat.widgets;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrelor.beat.R;
import com.valrelor.beat.api.model.TrendingKeyword;
import com.valrelor.beat.widgets.viewholder.KeywordClickListener;
import com.valrelor.beat.widgets.viewholder.TrendingKeywordItemViewHolder;

import java.util.List;

/**
 * Rows of a trending keyword card: rank, keyword and rank change. A tap searches the keyword.
 */
public final class TrendingKeywordItemRecyclerAdapter extends RecyclerView.Adapter<TrendingKeywordItemViewHolder> {

    private final List<TrendingKeyword> keywords;

    public TrendingKeywordItemRecyclerAdapter(List<TrendingKeyword> keywords) {
        this.keywords = keywords;
    }

    @Override
    public TrendingKeywordItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.trending_keyword_item, parent, false);
        return new TrendingKeywordItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(TrendingKeywordItemViewHolder holder, int position) {
        TrendingKeyword keyword = keywords.get(position);
        holder.txtRank.setText(String.valueOf(keyword.getRank()));
        holder.txtKeyword.setText(keyword.getKeyword());
        Integer diff = keyword.getDiffRank();
        if (diff == null || diff == 0) {
            holder.txtRankDelta.setText("-");
        } else {
            holder.txtRankDelta.setText(diff > 0 ? "\u25B2" + diff : "\u25BC" + (-diff));
        }
        holder.itemView.setOnClickListener(new KeywordClickListener(holder, keyword));
    }

    @Override
    public int getItemCount() {
        return keywords == null ? 0 : keywords.size();
    }
}
