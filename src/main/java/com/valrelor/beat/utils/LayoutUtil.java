package com.valrelor.beat.utils;

import android.view.View;

/**
 * Layout helpers for views that place their children by hand.
 */
public final class LayoutUtil {

    /**
     * Places the children of owner in onLayout: setLayoutBounds with the owner's bounds, then
     * layout(), which calls layout(0, 0, width, height, height, height) in the owner's coordinates:
     * the last two are the size of the square icon, as tall as the owner, that lies over its right
     * end (the play-head's bubble over its wide bar).
     */
    public static abstract class FlatLayoutHandler {
        protected final View owner;
        private int left, top, right, bottom;

        public FlatLayoutHandler(View owner) {
            this.owner = owner;
        }

        public final void setLayoutBounds(int l, int t, int r, int b) {
            left = l;
            top = t;
            right = r;
            bottom = b;
        }

        public final void layout() {
            int w = right - left;
            int h = bottom - top;
            layout(0, 0, w, h, h, h);
        }

        public final void onLayout() {
            layout();
        }

        public abstract void layout(int l, int t, int r, int b, int w, int h);

        /**
         * Places child at its measured size with its top-left at (x, y). Returns its width, 0
         * for a gone child.
         */
        public final int layoutSpecific(View child, int x, int y) {
            if (child == null || child.getVisibility() == View.GONE) {
                return 0;
            }
            if (child.getMeasuredWidth() == 0 && child.getMeasuredHeight() == 0) {
                child.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            }
            int w = child.getMeasuredWidth();
            child.layout(x, y, x + w, y + child.getMeasuredHeight());
            return w;
        }

        /** Sizes child to w x h and places it at (l, t). */
        public final void layoutView(View child, int l, int t, int w, int h) {
            if (child == null || child.getVisibility() == View.GONE) {
                return;
            }
            w = Math.max(w, 0);
            h = Math.max(h, 0);
            child.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            child.layout(l, t, l + w, t + h);
        }
    }
}
