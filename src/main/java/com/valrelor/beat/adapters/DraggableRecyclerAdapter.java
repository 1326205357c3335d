/*
 * Base for RecyclerView adapters with draggable rows: holds one start-drag listener and, when a
 * row is dropped, tells that listener the drag has ended.
 */
package com.valrelor.beat.adapters;

import android.support.v7.widget.RecyclerView;

import com.valrelor.beat.widgets.draggable.OnDraggableItemMoveListener;
import com.valrelor.beat.widgets.draggable.OnDraggableItemStartDragListener;

public abstract class DraggableRecyclerAdapter<T extends RecyclerView.ViewHolder>  extends RecyclerView.Adapter<T> implements OnDraggableItemMoveListener {
  public OnDraggableItemStartDragListener listener;

  public final void setOnDraggableItemStartDragListener(OnDraggableItemStartDragListener listener) {
    this.listener = listener;
  }

  @Override
  public void onDrop(RecyclerView.ViewHolder holder) {
    // Without a listener, drops are ignored.
    if (listener != null) {
      listener.onEndDrag();
    }
  }
}
