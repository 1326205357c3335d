/*
 * Bridges ItemTouchHelper to an OnDraggableItemMoveListener, allowing vertical drags only. Each
 * move over another row goes to the listener's onMove, and the return to idle after release goes
 * to onDrop.
 */
package com.valrelor.beat.widgets.draggable;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public final class DraggableItemTouchHelperCallback extends ItemTouchHelper.Callback {
    private OnDraggableItemMoveListener listener;

    public DraggableItemTouchHelperCallback(OnDraggableItemMoveListener listener) {
        this.listener = listener;
    }

    @Override
    public final boolean isLongPressDragEnabled() {
        // Drags start only through an explicit startDrag call on the ItemTouchHelper.
        return false;
    }

    @Override
    public final boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public final int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag: UP | DOWN, swipe: START | END
        return makeMovementFlags(3, 48);
    }

    @Override
    public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // A true result tells ItemTouchHelper the source now sits at the target's position.
        return this.listener.onMove(source, target);
    }

    @Override
    public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public final void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Idle is reported once the user releases the dragged item.
        if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
            this.listener.onDrop(viewHolder);
        }
    }
}
