/*
 * A RelativeLayout that lets an OnTouchEventListener take over touches that land inside its
 * bounds, minus the hit rects of exceptChildViews. For each event inside that region,
 * onInterceptTouchEvent asks the listener whether to intercept and stores the answer in intercept.
 * onTouchEvent then either defers to RelativeLayout, or reports the event to the listener and
 * tracks whether the press stays within the touch slop, so that a release can be reported as a
 * single touch. With no listener set, the layout behaves as a plain RelativeLayout.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;


public class TouchableRelativeLayout extends RelativeLayout {
    private OnTouchEventListener touchListener;
    /**
     * Set by onInterceptTouchEvent from the listener's answer, and kept until that method runs
     * again for a point inside the region.
     */
    private boolean intercept;

    public View[] exceptChildViews;         //hitRect from these views will be excluded
    /**
     * Built on the first intercept that has a listener and reused afterwards; it is in this
     * layout's own coordinates.
     */
    private Region touchableRegion;         //area which will call listener's method.


    /**
     * Touch slop from ViewConfiguration, fetched on the first move that needs it and then cached.
     */
    private Integer threshholdDistanceForSingleTouch;
    private float initTouchPosX;
    private float initTouchPosY;
    private boolean isSingleTouch;

    public TouchableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.intercept = false;
    }

    public TouchableRelativeLayout(Context context) {
        this(context, null, -1);
    }

    public TouchableRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When not intercepting, touches go to RelativeLayout unchanged.
        if (!intercept) { return super.onTouchEvent(event); }

        boolean handled = false;
        if (touchListener != null) {
            // Called for every action, not just down; its result alone can mark the event handled.
            handled = touchListener.onTouchEvent();

            boolean isSingleTouched = false;
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    initTouchPosX = event.getX();
                    initTouchPosY = event.getY();
                    isSingleTouch = true;
                    break;
                case MotionEvent.ACTION_UP:
                    // A release counts as a single touch only if no move since the down went past
                    // the slop.
                    if (isSingleTouch) { isSingleTouched = touchListener.onSingleTouch(); }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isSingleTouch) {
                        // Straight-line distance from the down point, truncated to int; a move of
                        // 3 px in x and 4 px in y gives 5.
                        int movedDistance = (int) Math.sqrt(Math.pow(initTouchPosX - event.getX(), 2) + Math.pow(initTouchPosY - event.getY(), 2));

                        if (threshholdDistanceForSingleTouch == null) {
                            threshholdDistanceForSingleTouch = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                        }

                        // Once the slop is exceeded, the flag stays false until the next down, so
                        // moving back does not restore a single touch.
                        if (movedDistance > threshholdDistanceForSingleTouch) { isSingleTouch = false; }
                    }
                    break;
            }

            handled = handled || isSingleTouched;
        }

        // Returns false only when neither the listener nor RelativeLayout handled the event.
        if (!handled && !super.onTouchEvent(event)) { return false; }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (touchListener != null) {
            if (touchableRegion == null) {
                touchableRegion = new Region();
                Rect hitRect = new Rect();

                // Starts from the full layout bounds, then cuts out each excepted child.
                hitRect.set(0, 0, getWidth(), getHeight());
                touchableRegion.op(hitRect, Region.Op.UNION);

                if (exceptChildViews != null) {
                    for (View view : exceptChildViews) {
                        view.getHitRect(hitRect);
                        // getHitRect is in the child's parent coordinates, so it is shifted into
                        // this layout's coordinates before it is subtracted.
                        hitRect = getRelativeRect(view, hitRect);
                        touchableRegion.op(hitRect, Region.Op.DIFFERENCE);
                    }
                }
            }

            // Touches outside the region, such as those over an excepted child, skip the listener
            // and use default interception.
            if (touchableRegion.contains((int)ev.getX(), (int)ev.getY())) {
                intercept = touchListener.onIntercept();
                if (intercept || super.onInterceptTouchEvent(ev)) { return true; }
                return false;
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    public void setTouchListener(OnTouchEventListener touchListener) {
        this.touchListener = touchListener;
    }

    /**
     * Adds each ancestor's left and top until it reaches this layout; a rect at (10,20) inside a
     * child layout placed at (100,50) becomes (110,70). The loop also stops if the parent chain
     * ends first.
     */
    private Rect getRelativeRect(View view, Rect rect) {
        View parent;
        while (true) {
            parent = (View) view.getParent();

            if (parent == this || view.getParent() == null) {
                break;
            }

            rect.offset(parent.getLeft(), parent.getTop());
            view = parent;
        }
        return rect;
    }

    public interface OnTouchEventListener {
        boolean onTouchEvent();
        boolean onSingleTouch();
        boolean onIntercept();
    }
}
