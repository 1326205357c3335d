/*
 * Hosts a FeedAdListView inflated from a layout and copies that list's visibility onto this item.
 * setFeed resets the list through clear before passing the feed's ads, so a reused item does not
 * keep the previous feed's adapter, tracker or event subscription.
 */
package com.valrelor.beat.friend;

import de.greenrobot.event.EventBus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.valrelor.beat.R;
import com.valrelor.beat.provider.contents.FeedContent;

public class FeedAdItemView extends RelativeLayout {

    private FeedAdListView feedAdListView;
    private FeedContent feed;

    public FeedAdItemView(Context context) {
        this(context, null);
    }

    public FeedAdItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeedAdItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(getContext()).inflate(R.layout.feed_ad_list_item, this, true);

        feedAdListView = (FeedAdListView) findViewById(R.id.feed_ad_list_view);
        feedAdListView.setOnListVisibilityChagnedListener(new FeedAdListView.OnListVisibilityChangedListener() {
            @Override
            public final void onListVisibilityChagned(boolean isVisible) {
                // GONE rather than INVISIBLE, so an item whose ad list reports itself hidden takes
                // no space in the feed.
                setVisibility(isVisible ? VISIBLE : GONE);
            }
        });
    }

    /**
     * A null feed is ignored and the current content stays. A feed without ads is still cleared
     * but gets no new ads.
     */
    public void setFeed(FeedContent feedContent) {
        if (feedContent != null) {
            feed = feedContent;
            clear();
            if (feedAdListView != null) {
                if (feed.ads != null) {
                    feedAdListView.setCpcAds(feed.ads);
                }
            }
        }
    }

    /**
     * Detaches the adapter, stops the list's tracker and unregisters the list from the default
     * EventBus, so no earlier ad keeps reacting after the item is reused.
     */
    public final void clear() {
        feedAdListView.setAdapter(null);
        feedAdListView.stopTracker();
        EventBus.getDefault().unregister(feedAdListView);
    }
}
