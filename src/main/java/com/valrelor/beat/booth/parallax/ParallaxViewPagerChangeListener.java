package com.valrelor.beat.booth.parallax;

import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * When the pager moves to another page, that page's list is scrolled to where the shared header
 * now stands, so the header does not jump.
 */
public class ParallaxViewPagerChangeListener implements ViewPager.OnPageChangeListener {
    protected final ViewPager viewPager;
    protected final ParallaxFragmentPagerAdapter adapter;
    protected final View header;

    public ParallaxViewPagerChangeListener(ViewPager viewPager, ParallaxFragmentPagerAdapter adapter, View header) {
        this.viewPager = viewPager;
        this.adapter = adapter;
        this.header = header;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // while dragging, the page coming in is lined up with the header
        int next = positionOffsetPixels > 0 ? position + 1 : position;
        if (positionOffsetPixels > 0 && next < adapter.getCount()) {
            adjust(next);
        }
    }

    @Override
    public void onPageSelected(int position) {
        SparseArrayCompat<ScrollTabHolder> holders = adapter.getScrollTabHolders();
        ScrollTabHolder holder = holders.get(position);
        if (holder != null) {
            holder.onPageChanged();
        }
        adjust(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private void adjust(int position) {
        ScrollTabHolder holder = adapter.getScrollTabHolders().get(position);
        if (holder != null && header != null) {
            holder.adjustScroll((int) (header.getHeight() + header.getTranslationY()));
        }
    }
}
