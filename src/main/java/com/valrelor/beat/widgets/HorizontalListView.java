package com.valrelor.beat.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * AdapterView that lays its items out in one row and scrolls and flings sideways. mNextX is the
 * scroll offset in px; subclasses may move it and request a layout. Meant for short lists: every
 * item view is kept until the data changes.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    protected ListAdapter mAdapter;
    protected int mNextX;

    private int firstPosition;
    private final SparseArray<View> views = new SparseArray<View>();
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    private OnScrollListener onScrollListener;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            views.clear();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            views.clear();
            mNextX = 0;
            requestLayout();
        }
    };

    private final Runnable relayout = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                mNextX += (int) distanceX;
                requestLayout();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                scroller.fling(mNextX, 0, (int) -velocityX, 0, 0, Integer.MAX_VALUE, 0, 0);
                setScrollState(OnScrollListener.SCROLL_STATE_FLING);
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        int position = firstPosition + i;
                        performItemClick(child, position, mAdapter.getItemId(position));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(dataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(dataObserver);
        }
        views.clear();
        mNextX = 0;
        scroller.forceFinished(true);
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /** Scrolls so that the item at position starts at the left edge. */
    @Override
    public void setSelection(int position) {
        scroller.forceFinished(true);
        int x = 0;
        if (mAdapter != null) {
            for (int i = 0; i < position && i < mAdapter.getCount(); i++) {
                x += measure(i).getMeasuredWidth();
            }
        }
        mNextX = x;
        requestLayout();
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.onScrollListener = listener;
    }

    @Override
    public int getFirstVisiblePosition() {
        return firstPosition;
    }

    @Override
    public int getLastVisiblePosition() {
        return firstPosition + getChildCount() - 1;
    }

    private View measure(int position) {
        View view = mAdapter.getView(position, views.get(position), this);
        views.put(position, view);
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY));
        return view;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        removeAllViewsInLayout();
        if (mAdapter == null) {
            return;
        }
        if (scroller.computeScrollOffset()) {
            mNextX = scroller.getCurrX();
        }

        int width = getWidth();
        int count = mAdapter.getCount();
        int[] lefts = new int[count];
        int total = 0;
        for (int i = 0; i < count; i++) {
            lefts[i] = total;
            total += measure(i).getMeasuredWidth();
        }
        int maxX = Math.max(0, total - width);
        if (mNextX <= 0 || mNextX >= maxX) {
            mNextX = Math.max(0, Math.min(mNextX, maxX));
            scroller.forceFinished(true);
        }

        firstPosition = -1;
        for (int i = 0; i < count; i++) {
            View view = views.get(i);
            int w = view.getMeasuredWidth();
            if (lefts[i] + w > mNextX && lefts[i] < mNextX + width) {
                addViewInLayout(view, -1, view.getLayoutParams(), true);
                int x = lefts[i] - mNextX;
                view.layout(x, getPaddingTop(), x + w, getPaddingTop() + view.getMeasuredHeight());
                if (firstPosition < 0) {
                    firstPosition = i;
                }
            }
        }
        if (firstPosition < 0) {
            firstPosition = 0;
        }

        if (onScrollListener != null) {
            onScrollListener.onScroll(firstPosition, getChildCount());
        }
        if (!scroller.isFinished()) {
            post(relayout);
        } else if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
            setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
        }
    }

    private void setScrollState(int state) {
        if (scrollState != state) {
            scrollState = state;
            if (onScrollListener != null) {
                onScrollListener.onScrollStateChanged(state);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        return scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        int action = ev.getAction();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
        }
        return true;
    }

    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;
        int SCROLL_STATE_FLING = 2;

        void onScrollStateChanged(int scrollState);

        void onScroll(int firstVisibleItem, int visibleItemCount);
    }
}
