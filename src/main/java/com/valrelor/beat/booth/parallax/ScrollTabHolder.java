/*
 * Callbacks a pager page uses to report list scrolls and be realigned.
 */
package com.valrelor.beat.booth.parallax;

import android.widget.AbsListView;

public interface ScrollTabHolder {
    void onListViewScroll(AbsListView view, int position);
    void onPageChanged();
    void adjustScroll(int scrollHeight);
}
