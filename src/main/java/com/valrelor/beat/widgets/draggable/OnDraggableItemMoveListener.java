/*
 * Receives row moves while a drag runs and the final drop.
 */
package com.valrelor.beat.widgets.draggable;

import android.support.v7.widget.RecyclerView;

public interface OnDraggableItemMoveListener {
    /**
     * Return true when the adapter has moved the source item.
     */
    boolean onMove(RecyclerView.ViewHolder sourceViewHolder, RecyclerView.ViewHolder targetViewHolder);

    void onDrop(RecyclerView.ViewHolder viewHolder);
}
