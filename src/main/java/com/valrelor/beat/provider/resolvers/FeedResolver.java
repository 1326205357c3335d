/*
 * Fetches one page of feed items. getFeeds sends an "after" marker and a limit to the remote side.
 * Its callback replies with a Pair holding the "after" value found in the reply and the raw feed
 * list.
 */
package com.valrelor.beat.provider.resolvers;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;

public final class FeedResolver extends BaseResolver {
    
    public static FeedResolver i(Context context) {
        FeedResolver resolver = new FeedResolver();
        resolver.setContext(context);
        return resolver;
    }

    public static FeedResolver getInstance(Context context) {
        return i(context);
    }

    protected FeedResolver() {}
    
    public final ResolverTask getFeeds(String after, int limit, final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(getContext(), "feed.get_feeds", handler, new BundleResultHandler() {

            @Override
            public void onSuccess(Object result) {
                Bundle bundle = (Bundle) result;
                // This local shadows the parameter, so the pair carries the marker from the reply
                // rather than the one sent; getString gives null if the key is absent.
                String after = bundle.getString("after");
                ArrayList feeds = bundle.getParcelableArrayList("feeds");
                Pair<String, ArrayList> response = new Pair<String, ArrayList>(after, feeds);
                // Called without a null check, so the handler must be non-null.
                handler.onSuccess(response);
            }
        });

        task.execute("after", after, "limit", limit);
        return task;
    }

}
