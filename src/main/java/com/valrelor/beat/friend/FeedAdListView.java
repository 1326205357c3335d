package com.valrelor.beat.friend;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.provider.contents.CpcAdContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pages through the CPC ads of one feed entry. Ads that cannot be shown are dropped, and the
 * listener hears whether any ad is left to show. The tracker reports "expose" once for each ad
 * that is ready on the current page.
 */
public class FeedAdListView extends ViewPager {
    ViewPagerAdapter adapter;
    private OnListVisibilityChangedListener onListVisibilityChangedListener;
    private final Set<CpcAdContent> readyAds = new HashSet<CpcAdContent>();
    private final Set<CpcAdContent> exposedAds = new HashSet<CpcAdContent>();
    private final OnPageChangeListener exposeTracker = new SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            trackExpose(position);
        }
    };

    public interface OnListVisibilityChangedListener {
        void onListVisibilityChagned(boolean isVisible);
    }

    public FeedAdListView(Context context) {
        this(context, null);
    }

    public FeedAdListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnListVisibilityChagnedListener(OnListVisibilityChangedListener listener) {
        this.onListVisibilityChangedListener = listener;
    }

    public void setCpcAds(List<CpcAdContent> ads) {
        stopTracker();
        adapter = new ViewPagerAdapter(this, new ArrayList<CpcAdContent>(ads));
        setAdapter(adapter);
        addOnPageChangeListener(exposeTracker);
        updateListVisibility();
    }

    public void stopTracker() {
        removeOnPageChangeListener(exposeTracker);
        readyAds.clear();
        exposedAds.clear();
    }

    void updateListVisibility() {
        if (onListVisibilityChangedListener != null) {
            onListVisibilityChangedListener.onListVisibilityChagned(adapter != null && adapter.getCount() > 0);
        }
    }

    void onAdReady(CpcAdContent ad) {
        readyAds.add(ad);
        trackExpose(getCurrentItem());
    }

    void trackExpose(int position) {
        if (adapter == null || position < 0 || position >= adapter.ads.size()) {
            return;
        }
        CpcAdContent ad = adapter.ads.get(position);
        if (readyAds.contains(ad) && exposedAds.add(ad)) {
            new RadioService(BeatApp.getInstance()).feedbackAdWithoutRadioSessionId(ad.getRadioAdId(), "expose");
        }
    }

    static final class ViewPagerAdapter extends PagerAdapter {
        final FeedAdListView feedAdListView;
        final List<CpcAdContent> ads;
        final Map<Object, CpcAdContent> pageAds = new HashMap<Object, CpcAdContent>();

        ViewPagerAdapter(FeedAdListView feedAdListView, List<CpcAdContent> ads) {
            this.feedAdListView = feedAdListView;
            this.ads = ads;
        }

        @Override
        public int getCount() {
            return ads.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages keep their ad's new position; the page of a dropped ad is removed.
            int index = ads.indexOf(pageAds.get(object));
            return index >= 0 ? index : POSITION_NONE;
        }

        @Override
        public Object instantiateItem(final ViewGroup pager, int position) {
            final CpcAdContent ad = ads.get(position);
            FeedAdView adView = new FeedAdView(pager.getContext());
            adView.setFeedImageLoadingListener(new FeedAdView.FeedImageLoadingListener() {
                @Override
                public final void onLoaded(int measuredHeight) {
                    // Sets the ad list's height to the measured height of the ad view that just loaded its
                    // cover, so the list fits that ad, when that ad is on the current page.
                    if (ads.indexOf(ad) != feedAdListView.getCurrentItem()) {
                        return;
                    }
                    ViewGroup.LayoutParams layoutParams = feedAdListView.getLayoutParams();
                    layoutParams.height = measuredHeight;
                    feedAdListView.setLayoutParams(layoutParams);
                }
            });
            adView.setCpcAd(ad, new FeedAdView.OnStateChangeListener() {
                @Override
                public void onStateChange(boolean isReady) {
                    if (isReady) {
                        feedAdListView.onAdReady(ad);
                        return;
                    }
                    feedAdListView.post(new Runnable() {
                        @Override
                        public final void run() {
                            // Removes the ad, then announces the change so the pager drops only that ad's page.
                            ads.remove(ad);
                            notifyDataSetChanged();
                            feedAdListView.updateListVisibility();
                        }
                    });
                }
            });
            pager.addView(adView);
            pageAds.put(adView, ad);
            return adView;
        }

        @Override
        public void destroyItem(ViewGroup pager, int position, Object object) {
            pager.removeView((View) object);
            pageAds.remove(object);
        }
    }
}
