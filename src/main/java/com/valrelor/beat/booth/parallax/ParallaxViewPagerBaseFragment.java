/*
 * Base for pager fragments that share a parallax header. Pages report list scrolls through
 * onListViewScroll, which turns only the current page's scroll into a pixel offset and passes it
 * to the subclass's scrollHeader.
 */
package com.valrelor.beat.booth.parallax;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;

import com.valrelor.beat.fragments.BeatFragment;

public abstract class ParallaxViewPagerBaseFragment extends BeatFragment implements ScrollTabHolder {
    public ParallaxFragmentPagerAdapter mAdapter;
    public ViewPager mViewPager;
    public int mHeaderHeight;
    public int mMinHeaderHeight;
    public int mMinHeaderTranslation;
    public int mNumFragments;

    public View mHeader;

    public abstract void setupAdapter();

    public abstract void scrollHeader(int scrollY);

    @Override
    public final void onListViewScroll(AbsListView view, int pagePosition) {
        if (mViewPager.getCurrentItem() == pagePosition) {
            int scrollY = 0;
            View topChild = view.getChildAt(0);
            if (topChild != null) {
                int firstVisiblePosition = view.getFirstVisiblePosition();
                int topChildY = topChild.getTop();

                int headerOffset = (firstVisiblePosition > 0) ? mHeaderHeight : 0;
                int topChildOffset = -topChildY;
                int topChildHeight = topChild.getHeight();

                // Estimates the scroll by treating every row as the top child's height, plus the
                // full header once past row 0; for example, row 2, height 100, top -30 and header
                // 300 give 200 + 30 + 300 = 530.
                scrollY = (topChildHeight * firstVisiblePosition + topChildOffset) + headerOffset;
            }
            scrollHeader(scrollY);
        }
    }

    @Override
    public final void onPageChanged() {
    }

    @Override
    public final void adjustScroll(int scrollY) {
    }

    /**
     * Builds a new listener from the pager, adapter and header as they are at call time.
     */
    public final ParallaxViewPagerChangeListener getViewPagerChangeListener() {
        return new ParallaxViewPagerChangeListener(mViewPager, mAdapter, mHeader);
    }
}
