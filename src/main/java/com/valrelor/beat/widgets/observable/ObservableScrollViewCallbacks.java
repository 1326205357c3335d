/*
 * Receives the current vertical scroll offset on each change.
 */
package com.valrelor.beat.widgets.observable;

public interface ObservableScrollViewCallbacks {
    void onScrollChanged(int scrollY);
}
