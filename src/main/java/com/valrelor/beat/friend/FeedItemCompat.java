/*
 * Wraps a list entry: a feed with type 2 for ad feeds and 1 otherwise, or, through the int
 * constructor, no feed with type 0.
 */
package com.valrelor.beat.friend;

import com.valrelor.beat.api.model.Feed;
import com.valrelor.beat.provider.contents.FeedContent;

public final class FeedItemCompat {
    int type = 1;
    FeedContent feed;

    public FeedItemCompat(int type) {
        this.type = 0;
        feed = null;
    }

    public FeedItemCompat(FeedContent feed) {
        type = Feed.TYPE_AD.equals(feed.getType()) ? 2 : 1;
        this.feed = feed;
    }
}
