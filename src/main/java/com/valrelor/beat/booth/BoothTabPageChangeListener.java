package com.valrelor.beat.booth;

import android.support.v4.view.ViewPager;

/**
 * Keeps the booth tab strip's selected tab on the pager's current page.
 */
public class BoothTabPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    private final BoothTabView tabView;

    public BoothTabPageChangeListener(BoothTabView tabView) {
        this.tabView = tabView;
    }

    @Override
    public void onPageSelected(int position) {
        tabView.setSelectedTab(position);
    }
}
