/*
 * A NestedScrollView that, while a touch listener is registered, records where a gesture went down
 * and flings on release with the gesture's average vertical speed. The default touch handling
 * still runs afterwards for every event. setOnScrollViewTouchListener turns this on by setting a
 * non-null listener.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.valrelor.beat.utils.ScreenUtil;

public class StoreNestedScrollView extends NestedScrollView {

    private float px = 0;
    private float py = 0;
    private static int THRESHOLD = ScreenUtil.toPx(15.0F);
    private int viewHeight;
    private OnScrollViewTouchListener listener;
    private int untouchableArea;
    private boolean topIsUntouchableArea;

    public StoreNestedScrollView(Context context) {
        super(context);
    }

    public StoreNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreNestedScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Passing a null listener turns the extra fling off.
     */
    public void setOnScrollViewTouchListener(OnScrollViewTouchListener listener, int untouchableArea, boolean isTop) {
        this.listener = listener;
        this.untouchableArea = untouchableArea;
        this.topIsUntouchableArea = isTop;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // get my height and call super method
        viewHeight = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (listener != null) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    px = e.getRawX();
                    py = e.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    // Flings with the gesture's average vertical speed since the down event, in
                    // pixels per second. The reset makes the next gesture start from zero.
                    long duration = Math.max(1, e.getEventTime() - e.getDownTime());
                    // If the finger moves up 300 px in 150 ms (py 800, raw y 500), the velocity is
                    // (800 - 500) * 1000 / 150 = 2000. That positive value keeps the content
                    // scrolling toward the bottom, matching the drag.
                    fling((int) ((py - e.getRawY()) * 1000 / duration));
                    px = 0;
                    py = 0;
                    break;
            }
        }
        // Always runs the normal scrolling behaviour, whether or not the extra fling happened.
        return super.onTouchEvent(e);
    }

    public interface OnScrollViewTouchListener {
    }
}
