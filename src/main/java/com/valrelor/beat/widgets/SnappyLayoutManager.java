/*
 * A linear layout manager whose smooth scroll lands the target item flush with the start edge.
 * smoothScrollToPosition builds a LinearSmoothScroller that snaps to start on both axes and takes
 * its scroll direction from this manager, then starts it.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;

public class SnappyLayoutManager extends LinearLayoutManager {
    static {
        Math.log(0.78);
        Math.log(0.9);
    }

    private static double FRICTION = 0.84d;

    public SnappyLayoutManager(Context context) {
        super(context);

        context.getResources().getDisplayMetrics();
    }

    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected final int getHorizontalSnapPreference() {
                return SNAP_TO_START;
            }

            @Override
            protected final int getVerticalSnapPreference() {
                return SNAP_TO_START;
            }

            @Override
            public final PointF computeScrollVectorForPosition(int targetPosition) {
                return SnappyLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }
        };
        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);
    }
}
