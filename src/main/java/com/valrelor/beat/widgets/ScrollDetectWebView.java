/*
 * A WebView that, on every scroll change, tells a listener whether the content is near its top or
 * further down.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.valrelor.beat.utils.ScreenUtil;

public class ScrollDetectWebView extends WebView {
    /**
     * The boundary between the two states, taken from ScreenUtil.toPx(20).
     */
    private static final int SCROLL_THRESHOLD = ScreenUtil.toPx(20);

    public interface OnScrollStateChangeListener {
        void onMiddle();
        void onTop();
    }

    private OnScrollStateChangeListener scrollStateChangeListener;
    private int scrollPosition = 0;

    public ScrollDetectWebView(Context context) {
        super(context);
    }

    public ScrollDetectWebView(Context context, AttributeSet attribute) {
        super(context, attribute);
    }

    public ScrollDetectWebView(Context context, AttributeSet attribute, int defStyle) {
        super(context, attribute, defStyle);
    }

    public void setScrollStateChangeListener(OnScrollStateChangeListener scrollStateChangeListener) {
        this.scrollStateChangeListener = scrollStateChangeListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Adds up the vertical deltas from 0, so the sum tracks the offset since the view was
        // created. With a threshold of 40, scrolling to 30 calls onTop, to 50 calls onMiddle, and
        // back to 10 calls onTop again. The listener is called on every change, not only on
        // transitions, so it must be set before the first scroll.
        scrollPosition += (t - oldt);
        if (scrollPosition < SCROLL_THRESHOLD) {
            this.scrollStateChangeListener.onTop();
        } else {
            this.scrollStateChangeListener.onMiddle();
        }
    }
}
