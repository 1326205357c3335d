/*
 * Shows a paged list of featured users that grows as the user scrolls to the bottom. Pages come
 * from UserResolver.getFeaturedUsers and are appended to the users list, which the adapter shares.
 * The scroll listener asks for the next page when the last row is fully on screen. The hasMore,
 * loading and page fields control when a request is made and what the callbacks undo or stop.
 * Follow-status events from EventBus reach the adapter between registration in onCreate and
 * unregistration in onDestroy.
 */
package com.valrelor.beat.activities;

import de.greenrobot.event.EventBus;


import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.adapters.UserListAdapter;
import com.valrelor.beat.booth.BoothActivity;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.valrelor.beat.widgets.TitleView;

import java.util.ArrayList;
import java.util.List;

public class FeaturedUserListActivity extends BeatActivity {

    private TitleView titleView;
    ListView listView;
    /**
     * The adapter is built over this same list object, so loadPage changes what the adapter shows
     * by mutating it and then calling notifyDataSetChanged.
     */
    private List<UserContent> users = new ArrayList<>();
    private FrameLayout loadingFooter;
    private ProgressBar progressBar;
    private UserContent currentUser;
    UserListAdapter adapter;

    /**
     * hasMore turns false after a short page, loading blocks overlapping requests, and page holds
     * the last page requested.
     */
    boolean hasMore = true;
    boolean loading = false;
    int page = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);
        EventBus.getDefault().register(this);
        titleView = (TitleView) findViewById(R.id.title_view);
        listView = (ListView) findViewById(R.id.user_list);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        // Hidden until the first page arrives, so an empty list does not show a loading row under
        // the spinner.
        loadingFooter = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.loading_footer, null);
        loadingFooter.setVisibility(View.GONE);

        currentUser = UserResolver.create(this).getCurrentUser();
        titleView.setTitleText(R.string.beat_official_accounts);
        titleView.setDrawerButtonBack();
        titleView.observers.add(new TitleView.Event() {
            @Override
            public void onDrawerButtonClicked() {
                finish();
            }
        });

        adapter = new UserListAdapter(this, currentUser, users);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or past users.size() belong to the footer row, which has no user
                // behind it.
                if (position >= users.size()) return;
                final UserContent user = adapter.getItem(position);
                BoothActivity.start(FeaturedUserListActivity.this, user.getUserId());
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (listView.getAdapter() != null && listView.getChildCount() > 0) {
                    // The footer counts in the list's adapter, so with 10 users the count is 11
                    // and a load fires once position 10 is last visible and its bottom fits inside
                    // the list height.
                    if (listView.getLastVisiblePosition() >= 0 && listView.getLastVisiblePosition() == listView.getAdapter().getCount() - 1 && listView.getChildAt(listView.getChildCount() - 1).getBottom() <= listView.getHeight()) {
                        // onScroll fires many times per gesture, so the loading flag keeps one
                        // request in flight at a time.
                        if (hasMore && !loading) {
                            loadPage(page + 1);
                        }
                    }
                }
            }
        });
        // The footer is added before setAdapter so the list wraps the adapter together with the
        // footer.
        listView.addFooterView(loadingFooter);
        listView.setAdapter(adapter);
        loadPage(1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    final void loadPage(int page) {
        if (listView != null) {
            // Page 1 restarts the list, so earlier results are dropped before the new ones are
            // added.
            if (page == 1) {
                users.clear();
            }
            loading = true;
            // Stored before the request so the next scroll asks for page + 1, and onError can step
            // it back.
            this.page = page;
            final FeaturedUserListActivity activity = this;
            UserResolver.create(this).getFeaturedUsers(page, true, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                @Override
                public void onSuccess(Object o) {
                    List<UserContent> result = (List<UserContent>) o;
                    loading = false;
                    if (listView != null && result != null) {
                        try {
                            activity.users.addAll(result);
                            adapter.notifyDataSetChanged();

                            // A page of fewer than 10 users is taken as the last one: 7 results
                            // remove the footer and stop further loads. A full final page keeps
                            // hasMore true, and the next request, returning 0, stops it.
                            if (result.size() < 10) {
                                listView.removeFooterView(loadingFooter);
                                loadingFooter.setVisibility(View.GONE);
                                hasMore = false;
                            }
                            // The spinner is visible only until the first successful page, so this
                            // swap runs once.
                            if (progressBar.isShown()) {
                                progressBar.setVisibility(View.GONE);
                                listView.setVisibility(View.VISIBLE);
                                loadingFooter.setVisibility(View.VISIBLE);
                            }
                        } catch (NullPointerException e){
                            // ignored
                        }
                    }
                }
                @Override
                public void onError(Throwable e) {
                    // Steps back to the previous page so the next scroll retries the same one: a
                    // failed page 3 leaves page at 2, and the next load asks for 3 again.
                    activity.page = page - 1;
                    loading = false;
                    // A failed first page hides the spinner and tells the user.
                    if (page == 1) {
                        progressBar.setVisibility(View.GONE);
                        BeatToastDialog.showError(R.string.error_on_server);
                    }
                }
            });
        }
    }

    public void onEventMainThread(Events.UserFollowingStatusEvent event) {
        // Only changes made by the logged-in user, as the adapter knows them, are passed on.
        if (this.adapter != null && this.adapter.loginUser != null && (event.getFollowerId().equals(this.adapter.loginUser.getUserId()))) {
            adapter.notifyFollowingStateChanged(event);
        }
    }
}
