/*
 * Extends RecyclerView with scaled fling speed, a callback run over each attached child, and
 * scroll-to-position helpers that can be immediate, smooth or delayed. It keeps its own references
 * to the adapter and layout manager, set by the overridden setters, and the helpers need both. The
 * delayed runnable scrolls only if, when it fires, the largest visible child is still the first
 * item. CenterLockListener is a separate scroll listener that snaps the item nearest a pivot to
 * that pivot once a drag or fling ends.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

public class ImprovedRecyclerView extends RecyclerView {
    /**
     * Captured in setAdapter; setCurrentItem and setCurrentItemWithOffset read its count, so an
     * adapter must be set first.
     */
    private Adapter mAdapter;

    private float velocityScale = 1.0f; // fling 속도에 곱해지는 값. 0 보다 크고 1.0f 보다 작은 값만 적용됩니다.

    /**
     * Captured in setLayoutManager; the scroll helpers call it without a null check.
     */
    RecyclerView.LayoutManager mLayoutManager;

    private ChildViewVisibleCallback childViewVisibleCallback;

    public ImprovedRecyclerView(Context context) {
        super(context);
    }

    public ImprovedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImprovedRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        mAdapter = adapter;
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        mLayoutManager = layout;
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // Example: velocityX 2000 with scale 0.5 becomes 1000; the int cast truncates toward zero.
        return super.fling((int)(velocityX * velocityScale), (int)(velocityY * velocityScale));
    }

    public void setChildViewVisibleCallback(ChildViewVisibleCallback callback) {
        childViewVisibleCallback = callback;
    }

    public interface ChildViewVisibleCallback {
        public void onViewVisible(View v);
    }

    /**
     * fling 속도에 설정한 값을 곱합니다.
     * @param scale 0 보다 크고 1.0f 보다 작은 값만 적용되며, 그 외의 값은 무시됩니다. (기본값 1.0f)
     */
    public void setVelocityScale(float scale) {
        if (scale >= 1.0f || scale <= 0.0f) {
            return;
        }

        velocityScale = scale;
    }

    /**
     * view 들의 상태를 갱신한다.
     */
    public final void updateVisibleChildState() {
        if (childViewVisibleCallback != null) {
            final ArrayList<View> childViews = new ArrayList<View>();
            if (mLayoutManager != null) {
                // The loop covers each child currently attached to the layout manager, not only
                // fully visible ones; children getChildAt returns as null are skipped below.
                for (int i = 0; i < mLayoutManager.getChildCount(); i++) {
                    childViews.add(getChildAt(i));
                }
            }

            for (View v : childViews) {
                if (v != null) {
                    childViewVisibleCallback.onViewVisible(v);
                }
            }
        }
    }

    /**
     * position 위치로 이동 (delay 없이)
     * @param position 이동할 아이템 위치
     * @param isSmoothScroll 부드럽게 이동하거나 말거나 여부
     */
    public void setCurrentItem(int position, boolean isSmoothScroll) {
        // A delay of -1 means no delay, so a smooth scroll starts at once.
        setCurrentItem(position, isSmoothScroll, -1L);
    }

    /**
     * position 위치로 이동.
     * @param position 이동할 아이템 위치
     * @param isSmoothScroll 부드럽게 이동하거나 말거나 여부
     * @param delay delay(ms) 후 이동
     */
    public void setCurrentItem(int position, boolean isSmoothScroll, long delay) {
        // An out-of-range position is only logged; the scroll below still runs with it.
        if (position < 0 || position > mAdapter.getItemCount()) {
            Log.e("ImprovedRecyclerView", "position is OutOfIndex " + position + " / " + mAdapter.getItemCount());
        }
        if (isSmoothScroll) {
            // The delay applies only to smooth scrolling; an instant scroll ignores it.
            if (delay > 0) {
                final SmoothScrollDelayedRunnable runnable = new SmoothScrollDelayedRunnable(position);
                postDelayed(runnable, delay);
            } else {
                smoothScrollToPosition(position);
            }
        } else {
            mLayoutManager.scrollToPosition(position);
        }
    }

    public void setCurrentItemWithOffset(int position, int offset) {
        if (position < 0 || position > mAdapter.getItemCount()) {
            Log.e("ImprovedRecyclerView", "position is OutOfIndex " + position + " / " + mAdapter.getItemCount());
        }

        // Only LinearLayoutManager supports an offset from the start edge; other managers scroll
        // to the position and ignore the offset.
        if (mLayoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) mLayoutManager).scrollToPositionWithOffset(position, offset);
        } else {
            mLayoutManager.scrollToPosition(position);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(null);
    }

    final class SmoothScrollDelayedRunnable implements Runnable {
        private int position = -1;

        public SmoothScrollDelayedRunnable(int position) {
            this.position = position;
        }

        @Override
        public final void run() {
            // The scroll is skipped if the view has been detached before the delay ran out.
            if (ViewCompat.isAttachedToWindow(ImprovedRecyclerView.this)) {
                // 화면에서 가장 넓은 면적을 차지하고 있는 뷰를 기준으로 판단한다.
                int currentPositionIndex = -1;
                int maxChildAreaSize = -1;
                if (mLayoutManager != null) {
                    for (int i = 0; i < mLayoutManager.getChildCount(); i++) {
                        final Rect rect = new Rect();
                        getChildAt(i).getGlobalVisibleRect(rect);

                        final int height = rect.height();
                        final int width = rect.width();
                        final int childArea = height * width;
                        // Strict comparison keeps the earlier child on ties; for areas 0, 120000
                        // (300×400) and 30000 (300×100), index 1 wins.
                        if (maxChildAreaSize < childArea) {
                            maxChildAreaSize = childArea;
                            currentPositionIndex = i;
                        }
                    }
                }

                final View currentView;
                if (0 <= currentPositionIndex) {
                    currentView = getChildAt(currentPositionIndex);
                } else {
                    currentView = null;
                }

                // The delayed scroll happens only while the dominant child is at layout position
                // 0, so it does nothing if the list was already moved.
                if (getChildLayoutPosition(currentView) == 0) {
                    smoothScrollToPosition(position);
                }
            }
        }
    }

    /**
     * Expects a LinearLayoutManager, since the cast in onScrollStateChanged fails for any other
     * manager.
     */
    public static final class CenterLockListener extends OnScrollListener {
        /**
         * Starts true, so an idle state reached without a prior drag or settle doesn't snap; a
         * drag or settle clears it, and a snap sets it again.
         */
        private boolean mAutoSet = true;
        private int mCenterPivot;
        /**
         * Keeps the constructor value even after mCenterPivot has been resolved, and is used when
         * snapping the item at adapter position 1.
         */
        private int mFirstCenterPivot;

        public CenterLockListener(int centerPivot) {
            this.mCenterPivot = centerPivot;
            this.mFirstCenterPivot = centerPivot;
        }

        @Override
        public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // A pivot of 0 means the centre, resolved on the first state change as half the width
            // or height: 1080 px wide gives 540.
            if (mCenterPivot == 0) {
                if (linearLayoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL) {
                    mCenterPivot = recyclerView.getWidth() / 2;
                } else {
                    mCenterPivot = recyclerView.getHeight() / 2;
                }
            }

            if (!mAutoSet && newState == RecyclerView.SCROLL_STATE_IDLE) {
                int position = -1;
                int min = 0;
                boolean find = true;

                // Distances fall and then rise along the visible items, so the scan stops at the
                // first item farther from the pivot than the previous one. The first item is
                // always taken, whatever min holds.
                for (int i = linearLayoutManager.findFirstVisibleItemPosition(); i <= linearLayoutManager.findLastVisibleItemPosition() && find; i++) {
                    View view = linearLayoutManager.findViewByPosition(i);
                    if (view != null) {
                        int center;
                        if (linearLayoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL) {
                            center = (view.getLeft() + view.getRight()) / 2;
                        } else {
                            center = (view.getTop() + view.getBottom()) / 2;
                        }

                        // Example, horizontal with pivot 540: item centres at 200, 520 and 900
                        // give distances 340, 20 and 360, so the scan stops at the third item and
                        // picks the second.
                        int abs = Math.abs(mCenterPivot - center);

                        if (abs <= min || i == linearLayoutManager.findFirstVisibleItemPosition()) {
                            min = abs;
                            position = i;
                        } else {
                            find = false;
                        }
                    }
                }

                if (position == -1) {
                    return;
                }

                View view = linearLayoutManager.findViewByPosition(position);
                int move;
                if (linearLayoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL) {
                    move = (view.getLeft() + view.getRight()) / 2;
                } else {
                    move = (view.getTop() + view.getBottom()) / 2;
                }

                boolean atFirstCenterPivot = recyclerView.getChildAdapterPosition(view) == 1;
                // A positive move scrolls toward later items; in the example 520 − 540 = −20, so
                // smoothScrollBy(−20, 0) nudges the list back by 20 px.
                move -= atFirstCenterPivot ? mFirstCenterPivot : mCenterPivot;
                if (linearLayoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL) {
                    recyclerView.smoothScrollBy(move, 0);
                } else {
                    recyclerView.smoothScrollBy(0, move);
                }

                mAutoSet = true;
            }

            // Any drag or fling arms the snap for the next idle state.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                mAutoSet = false;
            }
        }

        @Override
        public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    }
}
