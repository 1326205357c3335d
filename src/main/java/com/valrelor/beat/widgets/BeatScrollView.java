/*
 * Forwards vertical scroll movement to one optional listener. Each scroll change the ScrollView
 * handles is passed on as the new and previous top offsets, and the horizontal values are dropped.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class BeatScrollView extends ScrollView{
    /**
     * Holds a single listener: setting a new one replaces the old one, and setting null stops
     * forwarding.
     */
    private OnBeatScrollViewListener scrollListener;

    public BeatScrollView(Context context) {
        super(context);
    }

    public BeatScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BeatScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface OnBeatScrollViewListener {
        void onScrollChanged(int y, int oldy);
    }

    public void setOnScrollListener(OnBeatScrollViewListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(t, oldt);
        }
    }
}
