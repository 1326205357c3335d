package com.valrelor.beat.booth.parallax;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.SparseArrayCompat;
import android.view.ViewGroup;

/**
 * Pager adapter for the parallax header pages. It keeps the pages that are ScrollTabHolders by
 * position, so the page change listener can line each list up with the shared header.
 */
public abstract class ParallaxFragmentPagerAdapter extends FragmentPagerAdapter {
    private final SparseArrayCompat<ScrollTabHolder> scrollTabHolders = new SparseArrayCompat<ScrollTabHolder>();
    private final int numFragments;

    public ParallaxFragmentPagerAdapter(FragmentManager fm, int numFragments) {
        super(fm);
        this.numFragments = numFragments;
    }

    @Override
    public int getCount() {
        return numFragments;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        if (item instanceof ScrollTabHolder) {
            scrollTabHolders.put(position, (ScrollTabHolder) item);
        }
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        scrollTabHolders.remove(position);
        super.destroyItem(container, position, object);
    }

    public SparseArrayCompat<ScrollTabHolder> getScrollTabHolders() {
        return scrollTabHolders;
    }

    public abstract Fragment getItem(int position);
}
