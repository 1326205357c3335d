/*
 * A frame that pairs one header child from XML with a ListView it creates itself, shrinking the
 * header as the list scrolls. The constructor reads the min and max header heights, then posts the
 * setup so the XML child exists by then. The list gets top padding equal to the max height and a
 * transparent loading footer, and sits behind the header. The scroll listener sizes the header
 * from the first row's top, asks the adapter for more rows once the end is fully shown, and posts
 * play-head events when scrolling stops. setAdapter and showDivider retry every 500 ms until the
 * posted setup has created the list.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.R.styleable;
import com.valrelor.beat.booth.adapters.AbstractListAdapter;
import com.valrelor.beat.utils.ScreenUtil;

import de.greenrobot.event.EventBus;

public class ShrinkHeaderListLayout extends FrameLayout {
    private AbstractListAdapter adapter;
    private Drawable divider;
    private View headerView;
    /**
     * Last height given to the header; setAdapter uses it to restore the list offset so the rows
     * stay aligned with a shrunken header after an adapter change.
     */
    private int lastHeaderHeight;
    /**
     * Whether the last item was on screen at the most recent scroll callback; read only when
     * scrolling goes idle.
     */
    private boolean lastItemVisible;
    private ListView listView;
    private FrameLayout loadingFooter;
    private int minHeaderHeight;
    private int maxHeaderHeight;
    private final AbsListView.OnScrollListener scrollListenerForShrink = new AbsListView.OnScrollListener() {
        public final void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE) {
                // Posted only when the list comes to rest: with the last item showing the play
                // head is hidden, otherwise it is shown.
                EventBus.getDefault().post(lastItemVisible ? new Events.PlayHeadHideEvent(false) : new Events.PlayHeadShowEvent());
            }
        }

        public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Once the first item has scrolled off, the header stays at its minimum height.
            int lastTop = minHeaderHeight;

            if (firstVisibleItem == 0) {
                View firstView = view.getChildAt(0);
                if (firstView == null) {
                    // No rows are laid out yet, so the header is shown at full size.
                    lastTop = maxHeaderHeight;
                } else {
                    // The list's top padding equals the max height, so the first row's top starts
                    // there and falls as the user scrolls; e.g. with min 100 and max 300, a top of
                    // 180 gives a 180 header and a top of 40 is clamped to 100.
                    lastTop = Math.max(view.getChildAt(0).getTop(), minHeaderHeight);
                }
            }
            setHeaderViewHeight(lastTop);

            // After a footer is added, view.getAdapter() is the wrapping adapter, so the last
            // position is the loading footer; more rows load only when it is fully within the
            // list's height and the adapter reports more data.
            if ((view.getAdapter() != null) && (view.getChildCount() > 0) && (view.getLastVisiblePosition() >= 0) &&
                    (view.getLastVisiblePosition() == (view.getAdapter().getCount() - 1)) &&
                    (view.getChildAt(view.getChildCount() - 1).getBottom() <= view.getHeight()) && adapter.hasMore()) {
                adapter.loadMore();
            }

            // True when the visible range ends at the last item; an empty list never counts as
            // showing it.
            lastItemVisible = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount == totalItemCount);
        }
    };

    public ShrinkHeaderListLayout(Context context) {
        this(context, null);
    }

    public ShrinkHeaderListLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShrinkHeaderListLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.ShrinkHeaderListLayout, 0, 0);
        try {
            minHeaderHeight = array.getDimensionPixelSize(R.styleable.ShrinkHeaderListLayout_shll_minHeaderHeight, 0);
            maxHeaderHeight = array.getDimensionPixelSize(R.styleable.ShrinkHeaderListLayout_shll_maxHeaderHeight, 0);
        } finally {
            // Recycled in finally so the typed array is released even if reading a dimension
            // throws.
            array.recycle();
        }

        // min_header_height, max_header_height is mandatory value
        if (minHeaderHeight <= 0 || maxHeaderHeight <= 0 || maxHeaderHeight <= minHeaderHeight) {
            throw new IllegalArgumentException("min_header_height 또는 max_header_height 값이 잘못 지정되었다.");
        }
        lastHeaderHeight = maxHeaderHeight;

        // Deferred with post because XML children are added after the constructor returns; until
        // this runs, listView and headerView are null.
        post(new Runnable() {
            public final void run() {
                Context context = getContext();

                // Exactly one XML child is allowed, because it becomes the header.
                if (getChildCount() != 1) {
                    throw new IllegalArgumentException("ShrinkHeaderListLayout xml 내에는 헤더로 사용할 하나의 하위 엘리먼트만 허용한다.: " + getChildCount());
                }
                headerView = getChildAt(0);

                listView = new ListView(context);
                // -1 is MATCH_PARENT for both width and height.
                addView(listView, -1, -1);

                // With clipToPadding off, rows draw into the top padding, so they can slide up
                // beneath the header as it shrinks.
                listView.setClipToPadding(false);
                listView.setOverScrollMode(OVER_SCROLL_NEVER);
                listView.setVerticalScrollBarEnabled(false);
                listView.setOnScrollListener(scrollListenerForShrink);

                // max_header_height 수치만큼 리스트가 내려와있다.
                listView.setPadding(0, maxHeaderHeight, 0, 0);

                // 디바이더 숨기기
                divider = listView.getDivider();
                showDivider(false);

                // 하단 로딩 실행
                loadingFooter = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.loading_footer, null);
                loadingFooter.setBackgroundColor(Color.TRANSPARENT);
                listView.addFooterView(loadingFooter);

                setHeaderViewHeight(maxHeaderHeight);
                // The list was added after the header, so the header is raised to draw above the
                // rows.
                headerView.bringToFront();
            }
        });
    }

    public void setAdapter(final AbstractListAdapter adapter) {
        // Called before the posted setup has run, so the call repeats after 500 ms until the list
        // exists.
        if (listView == null) {
            postDelayed(new Runnable() {
                public final void run() {
                    setAdapter(adapter);
                }
            }, 500);
            return;
        }
        this.adapter = adapter;

        boolean hasMore = adapter.hasMore();
        if (loadingFooter != null) {
            // 0 and 8 are VISIBLE and GONE: the footer shows only while the adapter has more to
            // load.
            loadingFooter.setVisibility(hasMore ? 0 : 8);
        }
        listView.setAdapter(adapter);

        // Offsets the first row by lastHeaderHeight minus maxHeaderHeight, e.g. a header at 120
        // with max 300 gives -180, keeping the current shrink; the direct onScroll call then
        // resizes the header without waiting for a real scroll.
        listView.setSelectionFromTop(0, lastHeaderHeight - maxHeaderHeight);
        scrollListenerForShrink.onScroll(listView, listView.getFirstVisiblePosition(), 0, 0);
    }

    public final void showDivider(final boolean flag) {
        if (listView == null) {
            postDelayed(new Runnable() {
                public final void run() {
                    showDivider(flag);
                }
            }, 500);
        } else if (flag) {
            listView.setDividerHeight(ScreenUtil.toPx(1.0f));
            listView.setDivider(divider);
        } else {
            listView.setDividerHeight(0);
            listView.setDivider(null);
        }
    }

    /**
     * The height is recorded even when the header has no layout params yet, so setAdapter still
     * restores the right offset.
     */
    private void setHeaderViewHeight(int height) {
        lastHeaderHeight = height;
        ViewGroup.LayoutParams params = headerView.getLayoutParams();
        if (params != null) {
            params.height = height;
            headerView.setLayoutParams(params);
        }
    }

    public void setVisibilityOfListView(int visibility) {
        if (listView != null) {
            listView.setVisibility(visibility);
        }
    }
}
