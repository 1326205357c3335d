package com.valrelor.beat.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.valrelor.beat.widgets.observable.ObservableScrollView;

/**
 * ObservableScrollView whose children tagged "sticky" stay pinned at the top once scrolled past.
 */
public class StickyScrollView extends ObservableScrollView {

    public static final String STICKY_TAG = "sticky";

    public StickyScrollView(Context context) {
        super(context);
    }

    public StickyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        pinStickyViews(t);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        pinStickyViews(getScrollY());
    }

    private void pinStickyViews(int scrollY) {
        if (getChildCount() == 0 || !(getChildAt(0) instanceof ViewGroup)) {
            return;
        }
        ViewGroup content = (ViewGroup) getChildAt(0);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (STICKY_TAG.equals(child.getTag())) {
                child.setTranslationY(Math.max(0, scrollY - child.getTop()));
                child.setTranslationZ(1f);
            }
        }
    }
}
