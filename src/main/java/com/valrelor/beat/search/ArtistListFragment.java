/*
 * Shows paged artist search results for a keyword passed in the fragment arguments. onCreateView
 * reads the keyword, wires the list's click and scroll listeners and requests the first page. Each
 * successful page is appended to one shared ArtistListAdapter and advances loaded, which is the
 * offset of the next request. The scroll listener asks for the next page only when the last row is
 * fully visible, no request is running and loaded is still below the total from the first
 * response. Tapping a row opens that artist's info screen and logs the search action.
 */
package com.valrelor.beat.search;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valrelor.beat.R;
import com.valrelor.beat.activities.musicinfo.ArtistInfoActivity;
import com.valrelor.beat.api.services.MusicService;
import com.valrelor.beat.fragments.BeatFragment;
import com.valrelor.beat.provider.contents.ArtistContent;
import com.valrelor.beat.provider.resolvers.ArtistResolver;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.widgets.SearchResultTitleView;

import java.util.List;

public final class ArtistListFragment extends BeatFragment{

	public static ArtistListFragment newInstance(String keyword) {
		ArtistListFragment f = new ArtistListFragment();
		
		Bundle b = new Bundle();
		new StringBuilder("KEYWORD: ").append(keyword);
		b.putString("keyword", keyword);

		f.setArguments(b);
		
		return f;
	}
	
	private String keyword;
	ListView lvArtistList;
	private boolean loading;
    SearchResultTitleView titleView;
    /**
     * Total reported by the first successful response. 0 means no result has arrived yet, and that
     * also decides when the title bar is filled in.
     */
    private int total = 0;
    /**
     * Number of artists received so far, used as the offset of the next page.
     */
    private int loaded = 0;
	ArtistListAdapter artistListAdapter;
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Bundle b = getArguments();
		if (b != null) {
			keyword = b.getString("keyword");
		}
		
		View v = inflater.inflate(R.layout.music_search_fragment_artist_list, container, false);
		titleView = (SearchResultTitleView) v.findViewById(R.id.title_bar_view);
	        lvArtistList = (ListView) v.findViewById(R.id.artist_list);
		
        lvArtistList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                // getItem returns null when the adapter has no list, so a tap before the first
                // page arrives does nothing.
                if ((null != ArtistListFragment.this.artistListAdapter) && (null != ArtistListFragment.this.artistListAdapter.getItem(position))) {
                    final ArtistContent artist = ArtistListFragment.this.artistListAdapter.getItem(position);
                    final String artistId = artist.getArtistId();
                    ArtistInfoActivity.Companion.start(ArtistListFragment.this.getActivity(), artistId);

                    // The action log request carries the search keyword, the result type "artist"
                    // and the tapped artist id, and is handed to the fragment's then.
                    ArtistListFragment.this.then(
                            new MusicService(ArtistListFragment.this.getActivity()).sendSearchActionLog(
                                    ArtistListFragment.this.keyword,
                                    "artist",
                                    artistId
                            )
                    );
                }
            }
        });

        lvArtistList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public final void onScrollStateChanged(final AbsListView absListView, final int i) {
            }

            @Override
            public final void onScroll(final AbsListView absListView, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                if ((null != absListView.getAdapter()) && (absListView.getChildCount() > 0) && (absListView.getLastVisiblePosition() >= 0)) {
                    if (absListView.getLastVisiblePosition() == (absListView.getAdapter().getCount() - 1)) {
                        final View last = absListView.getChildAt(absListView.getChildCount() - 1);
                        // The last row's bottom must fit inside the list height, so a partly
                        // visible row does not trigger loading. The loading flag blocks repeat
                        // requests while one is pending.
                        if ((last.getBottom() <= absListView.getHeight()) && (!ArtistListFragment.this.loading) && (ArtistListFragment.this.loaded < ArtistListFragment.this.total)) {
                            ArtistListFragment.this.loading = true;
                            ArtistListFragment.this.update();
                        }
                    }
                }
            }
        });

		// The first page is requested directly, without setting loading.
		update();
		return v;
	}
	
	private void update() {
		// A null or blank keyword sends no request and leaves the list empty. Pages hold 50
		// artists starting at loaded: with a total of 120, requests go out at offsets 0, 50 and
		// 100, after which loaded reaches 120 and scrolling stops requesting.
		if((keyword != null) && (!keyword.trim().isEmpty())) {
			ArtistResolver.getInstance(getActivity()).searchArtists(keyword.trim(), loaded, 50, new BaseResolver.AddRemoveTracksResultHandler<List<ArtistContent>>() {
                @Override
                public final void onSuccess(final int total, final List<ArtistContent> artists) {
                    // A result that arrives after the fragment is detached is dropped, because the
                    // title and adapter updates need its activity and resources.
                    if (!isAdded()) {
                        return;
                    }
                    if (ArtistListFragment.this.total == 0) {
                        ArtistListFragment.this.titleView.setTitleView(ArtistListFragment.this.getString(R.string.artist_search_results),
                            ArtistListFragment.this.getString(R.string.artist_num, total), new View.OnClickListener() {

                            @Override
                            public final void onClick(final View v) {
                                ArtistListFragment.this.getActivity().finish();
                            }
                        });
                        ArtistListFragment.this.total = total;
                    }

                    // The adapter is created and attached on the first page only. Later pages are
                    // appended to it, and notifyDataSetChanged refreshes the list.
                    if (null == ArtistListFragment.this.artistListAdapter) {
                        ArtistListFragment.this.artistListAdapter = new ArtistListAdapter(ArtistListFragment.this.getActivity());
                        ArtistListFragment.this.artistListAdapter.addItems(artists);
                        ArtistListFragment.this.lvArtistList.setAdapter(ArtistListFragment.this.artistListAdapter);
                    } else {
                        ArtistListFragment.this.artistListAdapter.addItems(artists);
                    }
                    ArtistListFragment.this.artistListAdapter.notifyDataSetChanged();
                    ArtistListFragment.this.loaded += artists.size();

                    ArtistListFragment.this.loading = false;
                }

                @Override
                public final void onError(final Throwable error) {
                    // loading is cleared, so scrolling can request the page again.
                    ArtistListFragment.this.loading = false;
                    Log.e(ArtistListFragment.class.getSimpleName(), "Error on search artist", error);
                }
            });
		}
	}
}
