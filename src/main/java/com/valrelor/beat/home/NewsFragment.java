/*
 * Shows a paged news list: page 1 loads when the view is created, swipe-to-refresh reloads from
 * page 1, and scrolling to the bottom requests the next page. Each fetched page is filtered by the
 * app's MCC/MNC codes and by ids already shown, then appended to newsList, the list the adapter
 * renders. The loadLock flag is set before each request and cleared only by a successful non-empty
 * page, so the scroll listener cannot start another page while it is set. onCreate must run before
 * onCreateView, which uses the context, service and preferences it prepares.
 */
package com.valrelor.beat.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.adapters.NewsListAdapter;
import com.valrelor.beat.api.model.News;
import com.valrelor.beat.api.services.NewsService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.fragments.BeatFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public final class NewsFragment extends BeatFragment {
    SwipeRefreshLayout swipeLayout;
    ListView listView;
    /**
     * The adapter is given this same list instance, so clearing or appending here and then calling
     * notifyDataSetChanged updates the display; reassigning the field would detach it from the
     * adapter.
     */
    List<News> newsList = new ArrayList<>();
    NewsListAdapter adapter;

    /**
     * 1-based number of the last requested page; reset to 1 on view creation and refresh,
     * incremented only by the scroll listener.
     */
    int page = 1;

    private ProgressBar progressBar;
    private ProgressBar loadingFooter;
    /**
     * True while a request is outstanding, or after an empty or failed page; the scroll listener
     * returns early while it is set.
     */
    boolean loadLock = false;

    private Context context;
    private NewsService newsService;
    private SharedPreferences pref;

    public static NewsFragment newInstance() {
        final NewsFragment fragment = new NewsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        newsService = new NewsService(context);
        pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_news, container, false);

        loadingFooter = new ProgressBar(context);

        swipeLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_layout);
        listView = (ListView) root.findViewById(R.id.news_list);
        progressBar = (ProgressBar) root.findViewById(R.id.progress_bar);

        // The stored last-read time, 0 if never saved, reaches the adapter before onSuccess
        // overwrites it, so the adapter sees the previous visit's value.
        adapter = new NewsListAdapter(context, newsList, pref.getLong("last_read_news_date", 0));

        // Once the footer is added, getAdapter() returns a wrapping adapter whose count includes
        // the footer, which the end-of-list check in onScroll relies on.
        listView.addFooterView(loadingFooter);
        listView.setAdapter(adapter);

        loadingFooter.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // The fragment and its newsList can outlive its view, so a new view starts again from page
        // 1 with an empty list instead of appending duplicates.
        page = 1;
        newsList.clear();
        updateNews(page);

        swipeLayout.setColorSchemeResources(R.color.new_accent);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeLayout.setRefreshing(true);
                page = 1;
                newsList.clear();
                // Notifying right after clearing removes the old rows at once, before the new page
                // arrives.
                adapter.notifyDataSetChanged();
                updateNews(page);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // check if last item has appeared and load more items
                if(listView.getAdapter() != null && listView.getChildCount() > 0) {
                    // Example: 20 news rows plus the footer give a count of 21, so this passes
                    // only when position 20 (the footer) is visible and its bottom fits inside the
                    // list, meaning the user has reached the very end.
                    if (listView.getLastVisiblePosition() >= 0 && listView.getLastVisiblePosition() == listView.getAdapter().getCount() -1 &&
                            listView.getChildAt(listView.getChildCount() -1).getBottom() <= listView.getHeight()) {

                        // onScroll fires many times per gesture; without this check each call
                        // would bump page and request again.
                        if(loadLock) return;

                        page++;
                        updateNews(page);
                    }
                }
            }
        });

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The parameter shadows the field; the request uses the value passed in.
     */
    final void updateNews(final int page) {
        loadLock = true;

        BeatApp.thens(newsService.getNews(true, page), new CompleteCallback() {
            @Override
            protected void onSuccess(Object o) {
                if (swipeLayout != null) swipeLayout.setRefreshing(false);

                List<News> retval = (List<News>) o;
                if (retval != null) {
                    int fetchedCount = retval.size();
                    // filter news list by mcc / mnc code
                    String mcc = BeatApp.getInstance().getMCC_CODE();
                    String mnc = BeatApp.getInstance().getMNC_CODE();
                    Iterator<News> iterator = retval.iterator();
                    while (iterator.hasNext()) {
                        News news = iterator.next();
                        // Items missing either code are kept everywhere; items with both are kept
                        // only when both equal the device's codes.
                        if(!TextUtils.isEmpty(news.getMcc()) && !TextUtils.isEmpty(news.getMnc())) { // ignore newses which don't have mcc or mnc codes.
                            if (!(news.getMcc().equals(mcc) && news.getMnc().equals(mnc))) { // filter by territory.
                                iterator.remove();
                            }
                        }
                    }

                    // filter out overlapping items
                    iterator = retval.iterator();
                    // Drops items whose id already appears in newsList. Example: shown ids {5,6},
                    // fetched {6,7} leaves {7}.
                    while (iterator.hasNext()) {
                        News newNews = iterator.next();
                        for(News oldNews : newsList) {
                            if (newNews.getId().equals(oldNews.getId())) {
                                iterator.remove();
                                break;
                            }
                        }
                    }

                    newsList.addAll(retval);

                    // check if first item has appeared and hide progress bar
                    if(progressBar.isShown()) {
                        progressBar.setVisibility(View.GONE);
                        loadingFooter.setVisibility(View.VISIBLE);
                        pref.edit().putLong("last_read_news_date", new Date().getTime()).apply();
                    }

                    // Size is measured before filtering. A page whose items were all filtered out
                    // or already shown keeps paging going; only an empty page ends it.
                    if(fetchedCount == 0) {
                        loadingFooter.setVisibility(View.GONE);
                        // Paging stays stopped until a refresh or a new view calls updateNews
                        // again and a non-empty page clears the lock.
                        loadLock = true;
                    } else {
                        loadLock = false;
                    }

                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onError(Throwable e) {
                // loadLock is left set here, so scroll paging stays stopped after a failure until
                // a refresh succeeds.
                super.onError(e);
                if (swipeLayout != null) swipeLayout.setRefreshing(false);
            }
        });
    }
}
