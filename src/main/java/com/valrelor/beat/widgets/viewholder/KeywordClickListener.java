/*
 * Opens the search screen for a trending keyword when its row is tapped. It uses the row view's
 * context and the keyword text captured when the listener was created.
 */
package com.valrelor.beat.widgets.viewholder;

import android.view.View;

import com.valrelor.beat.api.model.TrendingKeyword;
import com.valrelor.beat.search.SearchActivity;

public final class KeywordClickListener implements View.OnClickListener {
    private TrendingKeywordItemViewHolder holder;
    private TrendingKeyword data;

    public KeywordClickListener(TrendingKeywordItemViewHolder holder, TrendingKeyword data) {
        this.holder = holder;
        this.data = data;
    }

    @Override
    public final void onClick(View v) {
        SearchActivity.startSearchActivity(holder.itemView.getContext(), this.data.getKeyword());
    }
}
