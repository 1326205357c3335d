package com.valrelor.beat.widgets.viewholder;

import android.support.v7.widget.GridLayoutManager;

public final class SectionSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    private int entitySize;

    public SectionSpanSizeLookup(StoreAlbumViewHolder holder, int entitySize) {
        this.entitySize = entitySize;
    }

    // The item right after the entities spans both columns when the entity count is odd.
    @Override
    public final int getSpanSize(int position) {
        // Example: with 5 entities, position 5 gets span 2 and positions 0-4 get 1. With 4
        // entities, every position gets 1.
        return ((position == this.entitySize) && (this.entitySize % 2 > 0)) ? 2 : 1;
    }
}
