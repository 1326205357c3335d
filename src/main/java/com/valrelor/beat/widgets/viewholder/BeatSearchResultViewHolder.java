/*
 * Base for search result row holders: keeps the search keyword the row was created for and
 * declares the callback that the click listeners invoke with a tapped item.
 */
package com.valrelor.beat.widgets.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valrelor.beat.provider.contents.BaseContent;

public abstract class BeatSearchResultViewHolder<T extends BaseContent> extends RecyclerView.ViewHolder {
    public String keyword;

    public BeatSearchResultViewHolder(View v, String keyword) {
        super(v);
        this.keyword = keyword;
    }

    public interface OnClickNotifyCallback {
        void onClick(BaseContent item);
    }
}
