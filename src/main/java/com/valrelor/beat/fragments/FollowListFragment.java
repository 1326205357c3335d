/*
 * Shows one owner's users as a scrolling list and fetches 25 users per page through the subclass's
 * getUserList. onCreateView builds the list and lets getListHeader attach an optional header. It
 * then resolves the owner, which is the signed-in user when no id was given, and loads page 0.
 * Scrolling until the last row is fully visible requests the next page. The page, loading and
 * hasMoreUsers fields keep requests from overlapping or running past the last page. Results are
 * appended to userList, which the adapter shares, and follow-state events from the EventBus update
 * rows from onCreate until onDestroy.
 */
package com.valrelor.beat.fragments;


import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.adapters.UserListAdapter;
import com.valrelor.beat.booth.BoothActivity;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.widgets.BeatAlertDialog;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.valrelor.beat.widgets.FindFriend;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class FollowListFragment extends BeatFragment {
    protected UserListAdapter adapter;
    protected UserContent owner;
    protected String ownerId;
    protected UserContent currentUser;

    FrameLayout loadingFooter;
    View progressBar;
    View headerView;
    ListView listView;
    private LinearLayout emptyView;
    /**
     * Mode code read from the arguments. When it is 2, the adapter uses mode 1, tap positions
     * shift by one and the empty view is not refreshed after each load.
     */
    int fragment;

    /**
     * Index of the last page requested. It goes up before a scroll load and goes back down if that
     * load fails.
     */
    protected int page = 0;
    protected List<UserContent> userList = new ArrayList<UserContent>();
    /**
     * True while a getUserList request is running, so scroll events don't start a second one.
     */
    boolean loading = false;
    /**
     * Cleared once a page returns fewer than 25 users or a load returns no list.
     */
    boolean hasMoreUsers = true;

    /**
     * Stores the owner id and mode code as arguments for onCreate to read, and returns this so the
     * call can be chained after the constructor.
     */
    public final FollowListFragment withOwnerId(String id, int fragment) {
        Bundle args = new Bundle();
        args.putString("ownerId", id);
        args.putInt("fragment", fragment);
        setArguments(args);
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the owner later falls back to the signed-in user, and mode 0 is used.
        if (getArguments() == null) {
            ownerId = null;
            fragment = 0;
        } else {
            ownerId = getArguments().getString("ownerId");
            fragment = getArguments().getInt("fragment");
        }


        Locale sysLocale = getResources().getConfiguration().locale;
        sysLocale.getLanguage();


        // Registered from here until the matching unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_follow_list, container, false);

        listView = (ListView) view.findViewById(R.id.user_list);
        progressBar = view.findViewById(R.id.progress);
        emptyView = (LinearLayout) view.findViewById(R.id.empty_view);

        // Inflated without a parent and hidden until the first page arrives. It is removed once no
        // more pages remain.
        loadingFooter = (FrameLayout) LayoutInflater.from(getActivity()).inflate(R.layout.loading_footer, null);

        loadingFooter.setVisibility(View.GONE);

        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In mode 2 the row index is one ahead of the adapter index, so it is shifted back
                // and a tap on the first row is ignored.
                if (fragment == 2) {
                    position--;
                    if (position < 0) {
                        return;
                    }
                }

                // Ignores taps past the last user, for example on the footer.
                if (position >= adapter.getCount()) {
                    return;
                }

                UserContent user = adapter.getItem(position);
                BoothActivity.start(getActivity(), user.getUserId(), 8);
            }
        });

        currentUser = UserResolver.create(getActivity()).getCurrentUser();

        // The adapter wraps userList itself, so new pages appear by appending to that list and
        // calling notifyDataSetChanged.
        adapter = new UserListAdapter(getActivity(), currentUser, userList, fragment == 2 ? 1 : 0);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The adapter returned by the ListView here includes header and footer rows, so
                // the count below includes them too.
                if (listView.getAdapter() == null)
                    return;
                if (listView.getChildCount() <= 0 || listView.getLastVisiblePosition() < 0)
                    return;

                // Loads only when the last row is visible and its bottom fits inside the list. For
                // example, with 25 users and the footer the count is 26, so row 25 must be fully
                // shown.
                if (listView.getLastVisiblePosition() != listView.getAdapter().getCount() - 1
                        || listView.getChildAt(listView.getChildCount() - 1).getBottom() > listView.getHeight())
                    return;

                if (!hasMoreUsers) {
                    return;
                }

                // page is incremented before the request and decremented again in onError if it
                // still matches.
                if (!loading) {
                    loadData(++page);
                }
            }
        });

        // Removes any header or footer already attached before the callback adds them again.
        if (headerView != null) {
            listView.removeHeaderView(headerView);
        }
        if (loadingFooter != null) {
            listView.removeFooterView(loadingFooter);
        }

        // The header and footer are added before setAdapter, which older ListView versions
        // require. The base getListHeader calls back at once with no header.
        getListHeader(new GetListHeaderResultHandler() {
            @Override
            public void onSuccess(View headerView) {
                if (headerView != null) {
                    FollowListFragment.this.headerView = headerView;
                    listView.addHeaderView(headerView);
                }
                listView.addFooterView(loadingFooter);
                listView.setAdapter(adapter);

                // A null id means the list belongs to the signed-in user, so no lookup is needed.
                if (ownerId == null) {
                    owner = currentUser;
                    progressBar.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    loadData();
                } else {
                    // look up the owner by id
                    UserResolver.create(getActivity()).getUser(ownerId, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                        @Override
                        public void onSuccess(Object result) {
                            UserContent user = (UserContent) result;
                            owner = user;

                            progressBar.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);

                            loadData();
                        }

                        @Override
                        public void onError(Throwable error) {
                            // When the lookup fails, no page is requested.
                            Log.e("beat.follow.base", "Error on UserResolver#getUser()", error);
                        }
                    });
                }
            }
        });
        return view;
    }

    /**
     * Restarts from page 0, dropping the loaded users and turning paging back on.
     */
    protected void loadData() {
        userList.clear();
        page = 0;
        hasMoreUsers = true;
        loadData(0);
    }

    protected final void loadData(final int page) {
        // Loads requested before onCreateView has run are ignored.
        if (listView == null) {
            // view not created yet
            return;
        }
        // Cleared when the request completes.
        loading = true;
        getUserList(page, new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Object result) {
                // The first element is a count that this method does not use.
                Pair<Integer, List<UserContent>> resultPair = (Pair<Integer, List<UserContent>>) result;
                List<UserContent> followings = resultPair.second;
                loading = false;
                FragmentActivity activity = getActivity();
                // loading is already cleared, so a hidden fragment discards this page but can
                // still request later ones.
                if (!isVisible()) {
                    return;
                }
                // A missing list or a detached activity ends paging, shows whatever is already
                // loaded and raises an error toast.
                if (followings == null || activity == null) {
                    progressBar.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);

                    hasMoreUsers = false;
                    listView.removeFooterView(loadingFooter);

                    BeatToastDialog.showErrorShort(getString(R.string.fail_search_friends));
                    return;
                }
                userList.addAll(followings);
                adapter.notifyDataSetChanged();

                if (fragment != 2) {
                    refreshEmptyView();
                }

                // A short page marks the end. 25 is the page size the subclasses request, so a
                // page of 24 users means no page follows.
                if (followings.size() < 25) {
                    listView.removeFooterView(loadingFooter);
                    hasMoreUsers = false;
                }
                // The spinner is visible only during a fresh load, so this swap happens once per
                // reset and also reveals the footer.
                if (progressBar.isShown()) {
                    progressBar.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    loadingFooter.setVisibility(View.VISIBLE);
                }

                // Fires for pages 0 and 1 and carries only that page's size.
                if (page <= 1) {
                    EventBus.getDefault().post(new Events.FriendsLoadedEvent(followings.size()));
                }
            }

            @Override
            public void onError(Throwable error) {
                Log.e("beat.follow.base", "Error on getUserList", error);
                loading = false;
                // Rolls back the counter only if no newer page was requested in the meantime. For
                // example, a failed page 3 sets it to 2, so the next scroll retries page 3.
                if (FollowListFragment.this.page == page) {
                    FollowListFragment.this.page--;
                }
                BeatToastDialog.showErrorShort(getString(R.string.fail_search_friends));
                progressBar.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Subclasses must fetch the given page and pass the handler a Pair whose second element is the
     * user list, or null.
     */
    protected abstract void getUserList(int page, BaseResolver.AlbumListWithTotalCountResultHandler handler);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Only events whose follower is the signed-in user reach the adapter. Events that arrive
     * before onCreateView has run are dropped because adapter is still null.
     */
    public void onEventMainThread(Events.UserFollowingStatusEvent event) {
        if (adapter == null || adapter.loginUser == null || !event.getFollowerId().equals(adapter.loginUser.getUserId())) {
            return;
        }

        adapter.notifyFollowingStateChanged(event);
        refreshEmptyView();
    }

    interface GetListHeaderResultHandler {
        void onSuccess(View view);
    }

    /**
     * The default adds no header. Overrides may call the handler later, which delays list setup
     * and the first load.
     */
    protected void getListHeader(GetListHeaderResultHandler handler) {
        handler.onSuccess(null);
    }

    // for sub-classes
    protected final void showFindFriend(int defaultId) {
        final FindFriend view = new FindFriend((BeatActivity) getActivity(), defaultId);
        final Dialog dlg = new BeatAlertDialog.Builder(getActivity())
                .setTitle(R.string.recommend_title_find)
                .setCancelable(true)
                .setNeutralButton(R.string.button_find, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        view.search();
                    }
                })
                .setView(view)
                .create();
        view.setCloseRequireListener(new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override
            public void onSuccess(Object result) {
            }

            @Override
            public void onError(Throwable error) {
            }
        });
        dlg.show();
    }

    /**
     * Shows the empty view whenever the adapter reports no items.
     */
    private void refreshEmptyView() {
        if (adapter.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }
}
