/*
 * Forwards a tap on a search result row to the supplied notify callback, passing the content item
 * bound at construction. When no callback was given, the tap is ignored.
 */
package com.valrelor.beat.widgets.viewholder;

import android.view.View;

import com.valrelor.beat.provider.contents.BaseContent;

public final class ItemClickListener implements View.OnClickListener {
    private BeatSearchResultViewHolder.OnClickNotifyCallback callback;
    private BaseContent item;

    public ItemClickListener(TrackItemViewHolder holder, BeatSearchResultViewHolder.OnClickNotifyCallback callback, BaseContent item) {
        this.callback = callback;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        if (this.callback != null) {
            this.callback.onClick(this.item);
        }
    }
}
