/*
 * Callbacks marking the start and end of a row drag.
 */
package com.valrelor.beat.widgets.draggable;

import android.support.v7.widget.RecyclerView;

public interface OnDraggableItemStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);

    void onEndDrag();
}
