package com.valrelor.beat.widgets.observable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * ListView that reports its vertical scroll offset (from the first visible row's position and
 * height) to ObservableScrollViewCallbacks.
 */
public class ObservableListView extends ListView {

    private ObservableScrollViewCallbacks callbacks;

    public ObservableListView(Context context) {
        super(context);
    }

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (callbacks != null && getChildCount() > 0) {
            View first = getChildAt(0);
            callbacks.onScrollChanged(-first.getTop() + getFirstVisiblePosition() * first.getHeight());
        }
    }
}
