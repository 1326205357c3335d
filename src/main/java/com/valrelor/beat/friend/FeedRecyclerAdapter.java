/*
 * Turns a list of feed contents into RecyclerView rows, with one header entry at position 0
 * followed by one entry per feed, each wrapped in FeedItemCompat. getItemViewType maps each
 * entry's type to view type 0 (header), 2 (ad) or 1 (everything else); onCreateViewHolder builds
 * the matching view and holder, and onBindViewHolder fills it by checking the holder's class.
 * Binding the header reads preferences and resolvers and may ask the radio service for a banner
 * ad. Regular feed rows all get the same adapter-owned user cache and factory, so their user
 * lookups go through shared objects.
 */
package com.valrelor.beat.friend;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.concurrent.ConcurrentRequestBarrierCache;
import com.valrelor.beat.concurrent.FutureRequestFactory;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.FeedContent;
import com.valrelor.beat.provider.contents.PlayTrackContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.PeriodicalUpdateResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.services.BeatPlaybackService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class FeedRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Public and mutable; getItemCount and getItemViewType read it directly, so any change must be
     * followed by the RecyclerView notify calls. Position p holds input feed p-1 because of the
     * header.
     */
    public List<FeedItemCompat> feeds;
    /**
     * Shared by every regular feed row this adapter binds, keyed by user id; handed to each
     * FeedItemView together with userFactory.
     */
    private final ConcurrentRequestBarrierCache<String, UserContent> userCache = new ConcurrentRequestBarrierCache<>();
    private Context context;
    private final FutureRequestFactory<String, UserContent> userFactory;

    public FeedRecyclerAdapter(Context context, List<FeedContent> feeds) {
        this.context = context;

        // Builds a new list, so the caller's list is never modified. The header added first shifts
        // every feed one position down.
        List<FeedItemCompat> feedItems = new ArrayList<FeedItemCompat>();
        // The first item is always the header
        feedItems.add(new FeedItemCompat(0));

        for (FeedContent feed : feeds) {
            feedItems.add(new FeedItemCompat(feed));
        }

        this.feeds = feedItems;

        // create adapts the resolver's Future<Bundle> into a Future<UserContent> by reading the
        // "user" parcelable from the finished bundle, so callers of the cache never deal with
        // bundles.
        userFactory = new FutureRequestFactory<String, UserContent>(context) {
            @Override
            public Future<UserContent> create(Context context, final String key) {
                final Future<Bundle> future = UserResolver.create(context).getUser(key, false, null).future;
                return new Future<UserContent>() {
                    // Blocks until the resolver's bundle is ready. If the bundle has no "user"
                    // entry, getParcelable gives null and so does this.
                    public UserContent get() throws InterruptedException, ExecutionException {
                        return (UserContent) future.get().getParcelable("user");
                    }

                    // Forwards the timeout unchanged, so a TimeoutException from the resolver's
                    // future reaches the caller as is.
                    public UserContent get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
                        return (UserContent) future.get(timeout, unit).getParcelable("user");
                    }

                    // Cancel and the state checks delegate to the wrapped future, so cancelling
                    // the wrapper cancels the resolver request itself.
                    public boolean cancel(boolean mayInterruptIfRunning) {
                        return future.cancel(mayInterruptIfRunning);
                    }

                    public boolean isCancelled() {
                        return future.isCancelled();
                    }

                    public boolean isDone() {
                        return future.isDone();
                    }
                };
            }
        };
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // getItemViewType only ever returns 0, 1 or 2, so one of these cases always sets holder
        // before it is used below.
        switch (viewType) {
            case 0:
                FriendsActivityHeaderView header = new FriendsActivityHeaderView(this.context);
                holder = new FeedHeaderItemViewHolder(header);
                break;
            case 1:
                FeedItemView review = new FeedItemView(this.context);
                holder = new FeedItemViewHolder(review);
                break;
            case 2:
                FeedAdItemView ad = new FeedAdItemView(this.context);
                holder = new FeedAdItemViewHolder(ad);
                break;
        }
        // Rows made in code get the list's full width.
        holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's class, not on the position, so each branch only needs the
        // matching view.
        if (holder instanceof FeedHeaderItemViewHolder) {
            FeedHeaderItemViewHolder feedHeaderItemViewHolder = (FeedHeaderItemViewHolder) holder;
            if (feedHeaderItemViewHolder.itemView instanceof FriendsActivityHeaderView) {
                FriendsActivityHeaderView view = (FriendsActivityHeaderView) feedHeaderItemViewHolder.itemView;
                view.currentUser = UserResolver.create(view.context).getCurrentUser();
                // Never below 2: a stored count of 0 gives 2, and 5 gives 5. The same value caps
                // the track list size.
                view.init = Math.max(2, BeatPreference.getLastFriendsListenedCount());
                view.playTrackListLayout.setMaxSize(view.init);
                int lastCount = PeriodicalUpdateResolver.getInstance().friendsListeningUpdater.lastCount;
                // A count of 0 or less leaves the label empty instead of showing "0".
                view.txtFriendsListeningCount.setText(lastCount > 0 ? String.valueOf(lastCount) : "");
                view.txtShowAllFriends.setOnClickListener(new RecommendGaClickListener(view));
                view.btnSeeMore.setOnSeeMoreButtonClickListener(new SeeMoreClickListener(view));
                view.btnFindFriends.setOnClickListener(new RecommendClickListener(view));
                // Recommended users load asynchronously; FeaturedPairResultHandler applies the
                // result to this header view later.
                UserResolver.create(view.context).getRecommendUsers(new FeaturedPairResultHandler(view));

                // Without a radio session only the default banner is shown
                String radioSessionId = BeatPreference.getRadioSessionId();
                if (TextUtils.isEmpty(radioSessionId)) {
                    if (view.inviteFriendsBanner != null) {
                        view.inviteFriendsBanner.showDefaultBanner();
                    }
                } else {
                    // The ad policy check gets total and today's played time, the skip count and
                    // the debug flag for the "friends_feed_banner" placement; RadioAdCallback
                    // handles the answer for this view.
                    BeatApp.getInstance().then(view.radioService.checkAdNewPolicy(radioSessionId,
                            BeatPlaybackService.getPlayedTime(), BeatPlaybackService.getTodayPlayedTime(),
                            BeatPreference.getRadioSkipCount(),
                            BeatPreference.isAdDebugMode(BeatApp.getInstance(), "friends_feed_banner"), true,
                            "friends_feed_banner"), new RadioAdCallback(view));
                }

                // Appends two empty placeholder tracks to the view's existing list before handing
                // the list to the layout, then updateTrackList runs from 0 to init.
                for (int i = 0; i < 2; i++) {
                    view.playTracks.add(PlayTrackContent.createEmpty());
                }
                view.playTrackListLayout.setPlayTracks(view.playTracks, null, null, true);
                view.updateTrackList(0, view.init, false);
            }
        } else if (holder instanceof FeedItemViewHolder) {
            FeedItemViewHolder feedItemViewHolder = (FeedItemViewHolder) holder;
            // Indexes feeds by adapter position, which already includes the header offset.
            FeedContent feed = feeds.get(position).feed;
            // onCreateViewHolder always puts a FeedItemView in this holder; any other view is
            // simply hidden.
            if (!(feedItemViewHolder.itemView instanceof FeedItemView)) {
                feedItemViewHolder.itemView.setVisibility(View.GONE);
            } else {
                FeedItemView view = (FeedItemView) feedItemViewHolder.itemView;
                // Holders are recycled, so the previous feed's content is cleared before the new
                // one is set.
                view.clear();
                // Caches are set before setFeed so the view can resolve users through the shared
                // cache while showing the feed.
                view.setCaches(userCache, userFactory);
                view.setFeed(feed);
            }
        } else if (holder instanceof FeedAdItemViewHolder) {
            FeedAdItemViewHolder feedAdItemViewHolder = (FeedAdItemViewHolder) holder;
            FeedContent feed = feeds.get(position).feed;
            if (!(feedAdItemViewHolder.itemView instanceof FeedAdItemView)) {
                feedAdItemViewHolder.itemView.setVisibility(View.GONE);
            } else {
                FeedAdItemView view = (FeedAdItemView) feedAdItemViewHolder.itemView;
                // Ad rows get no user cache, unlike regular rows.
                view.clear();
                view.setFeed(feed);
            }
        }
    }

    @Override
    public int getItemCount() {
        return feeds.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 gives the header, 2 the ad row, and any other value, such as 1 or 5, the regular
        // feed row.
        FeedItemCompat feedItem = feeds.get(position);
        switch (feedItem.type) {
            case 0:
                return 0;
            case 2:
                return 2;
            default:
                return 1;
        }
    }

    /**
     * Holds no state; onBindViewHolder uses only the class to pick the binding branch.
     */
    final class FeedHeaderItemViewHolder extends RecyclerView.ViewHolder {
        public FeedHeaderItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    final class FeedItemViewHolder extends RecyclerView.ViewHolder {
        public FeedItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    final class FeedAdItemViewHolder extends RecyclerView.ViewHolder {
        public FeedAdItemViewHolder(View itemView) {
            super(itemView);
        }
    }
}
