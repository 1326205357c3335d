/*
 * Shows paged album search results for a keyword from the fragment arguments. onCreateView builds
 * the list with a loading footer and an adapter that reads albumList directly, resets the paging
 * state and requests page 0. loadData fetches PAGE_SIZE albums at offset page * PAGE_SIZE, and its
 * callback appends them to albumList and refreshes the adapter. The scroll listener asks for the
 * next page when the last row is fully visible, no request is pending and hasMoreTracks is still
 * true. A null or short page ends paging.
 */
package com.valrelor.beat.search;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.fragments.BeatFragment;
import com.valrelor.beat.provider.contents.AlbumContent;
import com.valrelor.beat.provider.resolvers.AlbumResolver;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.widgets.AlbumListItemView;
import com.valrelor.beat.widgets.SearchResultTitleView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

public final class SearchAlbumListFragment extends BeatFragment {
    private Activity activity;

    /**
     * Stays empty when the arguments hold no String under "keyword".
     */
    private String keyword = "";
    private boolean loading = false;
    /**
     * Cleared when a page comes back null or shorter than PAGE_SIZE. Once it is false, scrolling
     * never requests another page.
     */
    private boolean hasMoreTracks = true;
    /**
     * Index of the last requested page; the scroll listener increments it before calling loadData.
     */
    private int page = 0;
    private int PAGE_SIZE = 50;

    private ProgressBar progressBar;
    private ListView searchResultAlbumListView;

    private SearchResultTitleView titleView;
    private FrameLayout loadingFooter;
    /**
     * Backing list shared with AlbumListAdapter. It lives in a field that outlives the view, which
     * is why onCreateView clears it.
     */
    private List<AlbumContent> albumList = new ArrayList<AlbumContent>();

    private AlbumListAdapter albumListAdapter;

    /**
     * Image options built once per fragment and passed to every album row.
     */
    private final DisplayImageOptions displayOptions = BeatApp.getInstance().getDefaultStoreGridItemOption().build();

    public static SearchAlbumListFragment newInstance(final String keyword) {
        SearchAlbumListFragment f = new SearchAlbumListFragment();
        Bundle args = new Bundle();
        args.putString("keyword", keyword);
        f.setArguments(args);

        return f;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null && args.containsKey("keyword") && args.get("keyword") instanceof String) {
            keyword = (String) args.get("keyword");
        }

        View v = inflater.inflate(R.layout.music_search_fragment_track_list, container, false);
        activity = getActivity();
        titleView = (SearchResultTitleView) v.findViewById(R.id.title_bar_view);
        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        searchResultAlbumListView = (ListView) v.findViewById(R.id.track_list);

        // The footer is inflated without a parent, stays hidden until the first page arrives, and
        // is added before setAdapter.
        loadingFooter = (FrameLayout) LayoutInflater.from(getActivity()).inflate(R.layout.loading_footer, null);
        loadingFooter.setVisibility(View.GONE);
        searchResultAlbumListView.addFooterView(loadingFooter);

        albumListAdapter = new AlbumListAdapter();
        searchResultAlbumListView.setAdapter(albumListAdapter);
        searchResultAlbumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
            }
        });

        searchResultAlbumListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public final void onScrollStateChanged(final AbsListView view, final int scrollState) {
            }

            @Override
            public final void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // While the footer is attached, the list's adapter includes it in its count. The
                // next page is therefore requested once the footer row is fully in view; after the
                // footer is removed, the last album row takes that role.
                if ((null == view) || (((null != view.getAdapter()) && (view.getChildCount() > 0) && (view.getLastVisiblePosition() >= 0)) && (view.getLastVisiblePosition() == (view.getAdapter().getCount() - 1)) && (view.getChildAt(view.getChildCount() - 1).getBottom() <= view.getHeight()) && !SearchAlbumListFragment.this.loading && SearchAlbumListFragment.this.hasMoreTracks)) {
                    // The pre-increment makes page the index being requested: after page 0, the
                    // first trigger loads page 1 at offset 50.
                    SearchAlbumListFragment.this.loadData(++SearchAlbumListFragment.this.page);
                }
            }
        });

        // Resetting here restarts paging from page 0 whenever the view is recreated, since
        // albumList and the counters are fields that survive it.
        albumList.clear();
        page = 0;
        hasMoreTracks = true;
        loading = false;
        loadData(0);

        return v;
    }

    private void loadData(final int page) {
        // onSuccess and onError both clear this flag, so scrolling can request again.
        loading = true;

        // For example, page 2 with PAGE_SIZE 50 gives offset 100.
        int offset = page * PAGE_SIZE;

        AlbumResolver.getInstance(activity).searchAlbums(keyword, offset, PAGE_SIZE, new BaseResolver.AddRemoveTracksResultHandler<List<AlbumContent>>() {
            @Override
            public final void onSuccess(final int total, final List<AlbumContent> albums) {
                // Cleared before the detach check, so a response that arrives while the fragment
                // is detached still ends the pending state.
                loading = false;
                if (!isAdded()) {
                    return;
                }

                // An empty albumList marks the first page, so the title bar is set once, with the
                // total from that response.
                if ((null == albumList) || (albumList.size() <= 0)) {
                    titleView.setTitleView(keyword, getString(R.string.album_num, total),
                            new View.OnClickListener() {
                                @Override
                                public final void onClick(final View v) {
                                    if (isAdded())
                                        getActivity().finish();
                                }
                            });
                }

                if (null == albums) {
                    hasMoreTracks = false;
                    if (progressBar.isShown()) {
                        searchResultAlbumListView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                } else {
                    albumList.addAll(albums);
                    searchResultAlbumListView.setVisibility(View.VISIBLE);
                    albumListAdapter.notifyDataSetChanged();

                    // A short page is taken as the last one: with 120 results, pages of 50, 50 and
                    // 20 arrive, and the third removes the footer.
                    if (albums.size() < PAGE_SIZE) {
                        searchResultAlbumListView.removeFooterView(loadingFooter);
                        hasMoreTracks = false;
                    }

                    // This runs only while the progress bar is still showing, so after the first
                    // page the spinner gives way to the list and the footer becomes visible.
                    if (progressBar.isShown()) {
                        searchResultAlbumListView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        loadingFooter.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public final void onError(final Throwable error) {
                loading = false;
                // On failure the spinner is still swapped for the list, so an empty or partial
                // list stays visible.
                if (progressBar.isShown()) {
                    searchResultAlbumListView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    final class AlbumListAdapter extends BaseAdapter {
        @Override
        public final long getItemId(final int position) {
            return position;
        }

        @Override
        public final Object getItem(final int position) {
            return getAlbum(position);
        }

        @Override
        public final View getView(final int position, final View convertView, final ViewGroup parent) {
            // Rows are recycled when possible. Each row gets its album together with the search
            // keyword and the shared display options.
            AlbumListItemView itemView = (convertView == null) ? new AlbumListItemView(activity) : (AlbumListItemView) convertView;

            if (getAlbum(position) != null) {
                final AlbumContent album = getAlbum(position);
                itemView.setAlbum(album, keyword, displayOptions);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(final View v) {
                    }
                });
            }

            return itemView;
        }

        @Override
        public final int getCount() {
            return (null == albumList) ? 0 : albumList.size();
        }

        private AlbumContent getAlbum(final int position) {
            return (null == albumList) ? null : albumList.get(position);
        }

    }
}
