/*
 * Forwards a tap on a mix search result to the shared callback with the content item captured at
 * construction; without a callback the tap does nothing.
 */
package com.valrelor.beat.widgets.viewholder;

import android.view.View;

import com.valrelor.beat.provider.contents.BaseContent;

public final class MixItemClickListener implements View.OnClickListener {

    private BeatSearchResultViewHolder.OnClickNotifyCallback callback;
    private BaseContent item;

    public MixItemClickListener(MixItemViewHolder holder, BeatSearchResultViewHolder.OnClickNotifyCallback callback, BaseContent content) {
        this.callback = callback;
        this.item = content;
    }

    @Override
    public final void onClick(View v) {
        if(callback != null)
            callback.onClick( item );
    }
}
