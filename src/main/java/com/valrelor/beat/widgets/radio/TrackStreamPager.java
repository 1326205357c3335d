/*
 * ViewPager for the radio track stream whose height is pinned to the shared track tile size and
 * whose paging can be blocked. Both touch entry points first ask interceptTouch whether to drop
 * the event. They then call the ViewPager code while catching the exceptions it can throw,
 * returning false in place of a result. doFakeDrag nudges the pager by one pixel, and
 * getViewByPosition finds a page's stream view by its position tag.
 */
package com.valrelor.beat.widgets.radio;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valrelor.beat.R;
import com.valrelor.beat.helpers.ViewSizeHelper;

public class TrackStreamPager extends ViewPager {

    private boolean canMove = true;
    public boolean preventScroll = false;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_TRACK_ITEM_SIZE");
        // Height is forced to the tile size in EXACTLY mode whatever the parent asked for; width
        // passes through unchanged.
        int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        try {
            super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
        } catch (IllegalStateException e) {
            // ViewPager throws IllegalStateException when the adapter's count changed without
            // notifyDataSetChanged; notifying and then measuring once more recovers from that
            // case.
            getAdapter().notifyDataSetChanged();
            super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
        }
    }

    public TrackStreamPager(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    public TrackStreamPager(Context context) {
        this(context, null);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When interceptTouch blocks an event, returning false here lets the children receive it
        // instead of the pager.
        if (interceptTouch(ev)) return false;
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (interceptTouch(ev)) return false;
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        } catch (IndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true to drop an event. With preventScroll set, DOWN and MOVE are dropped, but UP
     * still passes while canMove is true; canMove is reset to true on each DOWN.
     */
    private boolean interceptTouch(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            canMove = true;
            if (preventScroll) {
                return true;
            }
            ev.getX();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (!canMove || preventScroll) {
                return true;
            }
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (!canMove) {
                return true;
            }
        }
        return false;
    }

    public void setPreventScroll(boolean prevent) {
            preventScroll = prevent;
    }

    public final void doFakeDrag() {
        // A fake drag needs an adapter with at least one item and at least one laid-out page;
        // otherwise nothing happens.
        boolean canDrag = getAdapter() != null && getAdapter().getCount() > 0 && getChildCount() > 0;
        // isFakeDragging covers a drag already in progress, which this call then drags one pixel
        // and ends; any exception from the drag is ignored.
        if(canDrag && (beginFakeDrag() || isFakeDragging())) {
            float offset = 1.0f;
            try {
                fakeDragBy(offset);
                endFakeDrag();
            } catch (Exception e) {
                // pass
            }
        }
    }

    public final RadioStreamView getViewByPosition(int position) {
        // findViewWithTag compares with equals, so the page's tag must be an Integer equal to
        // position; null is returned when no page has that tag, and the inner view must be a
        // RadioStreamView.
        View v = findViewWithTag(position);
        return v != null ? (RadioStreamView)v.findViewById(R.id.radio_album_view) : null;
    }

}
