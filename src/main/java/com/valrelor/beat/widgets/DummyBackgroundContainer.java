/*
 * A ScrollView that stretches its child to fill the viewport, shows no scroll bars and declines
 * touch-down events in onTouchEvent.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class DummyBackgroundContainer extends ScrollView {

    public DummyBackgroundContainer(Context context) {
        super(context);
        init();
    }

    public DummyBackgroundContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DummyBackgroundContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setFillViewport(true);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
    }

    /**
     * Returning false for ACTION_DOWN means this view does not consume the gesture, so the touch
     * is left to other views. All other actions keep the normal ScrollView handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return false;

            default:
                return super.onTouchEvent(ev);
        }
    }
}
