/*
 * Shows the friends activity feed as a paged vertical list with pull-to-refresh. updateReviewList
 * asks FeedResolver for the page after the cursor held in after, appends the returned items to the
 * adapter and stores the next cursor. It runs when the view is built, when scrolling nears the end
 * of the list, and after a refresh has cleared the list. The fields loadLock and requestGeneration
 * are shared between these triggers and the asynchronous callback, so they limit repeated scroll
 * loads and drop stale replies. While resumed, the fragment is registered on the default EventBus,
 * and it posts scroll and visibility events there.
 */
package com.valrelor.beat.home;


import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.dialogs.FacebookConnectRecomendDialog;
import com.valrelor.beat.fragments.BeatFragment;
import com.valrelor.beat.friend.FeedItemCompat;
import com.valrelor.beat.friend.FeedRecyclerAdapter;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.FeedContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.FeedResolver;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public final class FriendsActivityFragment extends BeatFragment {
    private Context context;

    RecyclerView feedListView;
    SwipeRefreshLayout swipeLayout;

    FeedRecyclerAdapter adapter;
    List<FeedContent> feeds = new ArrayList<>();
    /**
     * Set at the start of every load and cleared only by a successful full page that also returned
     * a cursor. While it is set, reaching the end of the list starts no new load. Refresh and the
     * initial load call updateReviewList without checking it.
     */
    boolean loadLock = false;
    /**
     * Incremented by every load, and a reply is applied only if its captured number still equals
     * this field. For example, page load 3 is in flight when a refresh starts load 4; when load 3
     * answers, 3 != 4, so its items are dropped.
     */
    int requestGeneration = 0;
    /**
     * Paging cursor returned with each page and sent with the next request. Null asks for the
     * first page.
     */
    String after = null;
    LinearLayoutManager layoutManager;
    private int limit = 10;
    private FacebookConnectRecomendDialog fbDialog;

    public static FriendsActivityFragment newInstance() {
        FriendsActivityFragment fragment = new FriendsActivityFragment();
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // The recommendation is offered once. The flag is cleared whether or not the dialog was
        // shown, so a user who already granted the friends permission is not asked on a later
        // visit either.
        if (BeatPreference.isNeedToShowFacebookDialog()) {
            if (!BeatApp.fbPermissionGranted("user_friends")) {
                fbDialog = new FacebookConnectRecomendDialog(context);
                fbDialog.show();
            }
            BeatPreference.setNeedToShowFacebookDialog(false);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friends_actions, container, false);

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_layout);
        feedListView = (RecyclerView) view.findViewById(R.id.feed_list);
        adapter = new FeedRecyclerAdapter(context, feeds);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        feedListView.setLayoutManager(layoutManager);
        feedListView.setAdapter(adapter);

        swipeLayout.setColorSchemeResources(R.color.new_accent);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                swipeLayout.setRefreshing(true);
                // Empties the adapter's list but its header entry and resets the cursor before
                // reloading, so the first page replaces the old data instead of being appended to it.
                adapter.feeds.subList(1, adapter.feeds.size()).clear();
                after = null;
                adapter.notifyDataSetChanged();
                updateReviewList();
                feedListView.smoothScrollToPosition(0);
            }
        });

        // listener for loading review list
        feedListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    EventBus.getDefault().post(new Events.HomeScrollIdleEvent());
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                EventBus.getDefault().post(new Events.HomeScrollEvent(dy));
                // Fires once the last visible position reaches or passes itemCount - 3. With 20
                // items, that is position 17 or later, so fast flings still trigger a load.
                if (feedListView.getAdapter() != null && feedListView.getChildCount() > 0
                        && layoutManager.findLastVisibleItemPosition() >= 0
                        && layoutManager.findLastVisibleItemPosition() >= feedListView.getAdapter().getItemCount() - 3// third item from the end or later
                        && feedListView.getChildAt(feedListView.getChildCount() - 3) != null
                        && feedListView.getChildAt(feedListView.getChildCount() - 3).getBottom() <= feedListView.getHeight()) {// that item is fully visible
                    if (!loadLock) {
                        updateReviewList();
                    }
                }
            }
        });

        // Starts the first load as soon as the list and adapter exist, since the callback appends
        // to adapter.feeds and notifies the adapter.
        updateReviewList();
        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();
        EventBus.getDefault().post(new Events.FriendsActivityVisibilityChange(true));
        // registerSticky also delivers the most recent sticky event of a subscribed type. A
        // HomeSameMenuCalledEvent posted sticky while the fragment was paused is therefore handled
        // on resume.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public final void onPause() {
        // Pairs with the registration in onResume, so menu reselect events only scroll the list
        // while the fragment is in the foreground.
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().post(new Events.FriendsActivityVisibilityChange(false));
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // Dismisses the recommendation dialog if it is still showing, because it was created on
        // the activity context and should not outlive the fragment.
        if (fbDialog != null && fbDialog.isShowing()) {
            fbDialog.dismiss();
        }
        super.onDestroy();
    }

    final void updateReviewList() {
        loadLock = true;
        final int generation = ++requestGeneration;

        final FriendsActivityFragment fragment = FriendsActivityFragment.this;
        FeedResolver.getInstance(context)
                .getFeeds(after, limit,
                        new BaseResolver.AlbumListWithTotalCountResultHandler() {
                            @Override
                            public final void onSuccess(Object result) {
                                // A newer load has started since this one, so this reply is
                                // ignored, and the lock and cursor belong to the newer request.
                                if (generation != fragment.requestGeneration) {
                                    return;
                                }
                                Pair<String, List<FeedContent>> pair = (Pair<String, List<FeedContent>>) result;

                                List<FeedContent> feedList = pair.second;
                                // The size is taken before appending, so the insert notice covers
                                // exactly the new rows. With 11 entries and a page of 10,
                                // positions 11 to 20 are announced.
                                int size = adapter.feeds.size();
                                for (FeedContent content : feedList) {
                                    adapter.feeds.add(new FeedItemCompat(content));
                                }
                                adapter.notifyItemRangeInserted(size, feedList.size());

                                after = pair.first;

                                // A page shorter than limit, or a null cursor, means there is no
                                // more data, so the lock stays on and scrolling stops requesting.
                                // With limit 10, a page of 10 plus a cursor unlocks; a page of 7
                                // items keeps it locked.
                                if (pair.second.size() >= fragment.limit && fragment.after != null) {
                                    fragment.loadLock = false;
                                } else {
                                    fragment.loadLock = true;
                                }
                                // Shows the list if it is not already visible, and stops the
                                // refresh spinner now that the page is in.
                                if (fragment.feedListView.getVisibility() != View.VISIBLE)
                                    fragment.feedListView.setVisibility(View.VISIBLE);
                                if (fragment.swipeLayout != null)
                                    fragment.swipeLayout.setRefreshing(false);
                            }
                            @Override
                            public final void onError(Throwable error) {
                                if (fragment.swipeLayout != null)
                                    fragment.swipeLayout.setRefreshing(false);
                            }
                        }
                );
    }

    /**
     * EventBus calls this on the main thread because of the method's name. Reselecting the news
     * menu item scrolls this feed back to the top.
     */
    public final void onEventMainThread(Events.HomeSameMenuCalledEvent e) {
        if (e.getMenu() == R.id.menu_news) {
            feedListView.smoothScrollToPosition(0);
        }
    }
}
