package com.valrelor.beat.friend;

import android.view.ViewGroup;

final class FeedAdListView$ViewPagerAdapter$1 implements FeedAdView.FeedImageLoadingListener {
    FeedAdListView$ViewPagerAdapter$1(FeedAdListView.ViewPagerAdapter viewPagerAdapter) {
        this.viewPagerAdapter = viewPagerAdapter;
    }
    
    private FeedAdListView.ViewPagerAdapter viewPagerAdapter;

    @Override
    public final void onLoaded(int measuredHeight) {
        // Sets the ad list's height to the measured height of the ad view that just loaded its
        // cover, so the list fits that ad.
        ViewGroup.LayoutParams layoutParams = viewPagerAdapter.feedAdListView.getLayoutParams();
        layoutParams.height = measuredHeight;
        viewPagerAdapter.feedAdListView.setLayoutParams(layoutParams);
    }
}
