/*
 * Wraps an ad row in a section list, giving it full width, content height and side padding of 6
 * and 10 converted to pixels.
 */
package com.valrelor.beat.widgets.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valrelor.beat.utils.ScreenUtil;

public final class SectionListAdItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * Starts false and is read and written only by callers.
     */
    public boolean adSet = false;

    public SectionListAdItemViewHolder(View itemView) {
        super(itemView);

        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT );
        this.itemView.setLayoutParams( lp );

        itemView.setPadding(ScreenUtil.toPx(6.0F), 0, ScreenUtil.toPx(10.0F), 0);
    }
}
