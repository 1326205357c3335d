package com.valrelor.beat.friend;

import android.support.v4.view.ViewPager;

final class FeedAdListView$ViewPagerAdapter$2$1 implements Runnable {
    FeedAdListView$ViewPagerAdapter$2$1(FeedAdListView$ViewPagerAdapter$2 adRemover) {
        this.adRemover = adRemover;
    }
    
    private FeedAdListView$ViewPagerAdapter$2 adRemover;

    @Override
    public final void run() {
        // Removes the ad, then detaches and reattaches the same adapter, so the pager drops its
        // existing pages before the change is announced.
        adRemover.viewPagerAdapter.ads.remove(adRemover.ad);
        ((ViewPager) adRemover.pager).setAdapter(null);
        ((ViewPager) adRemover.pager).setAdapter(adRemover.viewPagerAdapter.feedAdListView.adapter);
        adRemover.viewPagerAdapter.feedAdListView.adapter.notifyDataSetChanged();
    }
}
