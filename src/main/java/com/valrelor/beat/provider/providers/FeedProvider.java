/*
 * Loads a page of feeds from UserService, stores each feed in the local feed table and each of its
 * ads in the cpc_ads table, and returns the stored rows. getFeeds(Bundle) adapts the Pair-based
 * getFeeds to the Bundle protocol, where a null Pair means the request failed. updateOrAddFeed
 * does the per-feed upsert by feed id.
 */
package com.valrelor.beat.provider.providers;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;

import com.valrelor.beat.api.model.Feed;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.provider.contents.CpcAdContent;
import com.valrelor.beat.provider.contents.FeedContent;
import com.valrelor.beat.provider.db.tables.CpcAdTable;
import com.valrelor.beat.provider.db.tables.FeedTable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class FeedProvider extends BaseProvider {
    private static final String TAG = "FeedProvider";

    public static FeedProvider i(final Context context) {
        return new FeedProvider(context);
    }

    public FeedProvider(final Context ctx) {
        super();
        setContext(ctx);
    }

    /**
     * The string that comes back with the page is returned under the same "after" key this method
     * reads, and the feeds under "feeds".
     */
    public Bundle getFeeds(final Bundle data) {
        final String after = data.getString("after");
        final int limit = data.getInt("limit");
        final Bundle bundle = new Bundle();
        final Pair<String, List<FeedContent>> pair = getFeeds(after, limit);
        if (pair == null) {
            bundle.putBoolean("result", false);
        } else {
            bundle.putBoolean("result", true);
            bundle.putString("after", pair.first);
            bundle.putParcelableArrayList("feeds", (ArrayList<? extends Parcelable>) pair.second);
        }
        return bundle;
    }

    /**
     * Returns null when the request is interrupted, fails, or yields no Pair. Feeds keep the order
     * the API gave them.
     */
    public Pair<String, List<FeedContent>> getFeeds(final String after, final int limit) {
        Pair<String, List<Feed>> apiFeeds;
        try {
            apiFeeds = new UserService(getContext()).getFeeds(after, limit).get();
        } catch (final InterruptedException e) {
            Log.e(TAG, "Error on API getFeeds", e);
            return null;
        } catch (final ExecutionException e) {
            Log.e(TAG, "Error on API getFeeds", e);
            return null;
        }

        if (apiFeeds == null) {
            Log.e(TAG, "Error on API getFeeds - return null");
            return null;
        }

        final List<FeedContent> feeds = new ArrayList<>(apiFeeds.second.size());
        for (final Feed apiFeed : apiFeeds.second) {
            final FeedContent feed = updateOrAddFeed(apiFeed);
            // Ads are attached only when the feed has at least one; each ad is inserted into
            // cpc_ads as a new row and also kept on the returned FeedContent.
            if (apiFeed.getAds() != null && apiFeed.getAds().size() > 0) {

                final List<CpcAdContent> feedAds = new ArrayList<>();
                for (final RadioAd apiAd : apiFeed.getAds()) {
                    final CpcAdTable adTable = CpcAdTable.i();
                    final CpcAdContent adContent = new CpcAdContent(apiAd);

                    adTable.getDB(true).insert("cpc_ads", null, adContent.getContentValues());
                    feedAds.add(adContent);
                }
                feed.ads = feedAds;
            }
            feeds.add(feed);
        }

        return new Pair<>(apiFeeds.first, feeds);
    }

    /**
     * Upsert keyed on the feed id: an existing row is merged with the new data and updated,
     * otherwise the feed is created. Callers receive the object the table returns.
     */
    private FeedContent updateOrAddFeed(Feed apiFeed) {
        FeedContent updated;
        final FeedTable feedTable = FeedTable.i();
        final FeedContent newFeed = new FeedContent(apiFeed);
        final FeedContent oldFeed = feedTable.findByFeedId(newFeed.getFeedId());

        if (oldFeed != null) {
            oldFeed.update(newFeed);
            updated = feedTable.update(oldFeed);
        } else {
            updated = feedTable.create(newFeed);
        }

        return updated;
    }
}
