/*
 * Shows paged track search results for one keyword, loading more as the user scrolls. onCreateView
 * wires the list, footer and adapter, resets the paging state and requests page 0. The scroll
 * listener requests the next page once the last row is fully on screen, guarded by loading and
 * hasMoreTracks so only one request runs at a time. loadData fetches 50 tracks through
 * TrackResolver, and its handler appends them to the trackList the adapter reads, sets the title
 * on the first page, and stops paging when a page comes back short. The inner adapter posts play
 * requests on the event bus and sends a search action log for plays, stars and option taps.
 */
package com.valrelor.beat.search;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.api.services.MusicService;
import com.valrelor.beat.fragments.BeatFragment;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.services.impl.RemotePlayableTrack;
import com.valrelor.beat.services.impl.context.RemoteTrackPlayContext;
import com.valrelor.beat.widgets.SearchResultTitleView;
import com.valrelor.beat.widgets.tracks.BaseTrackListAdapter;
import com.valrelor.beat.widgets.tracks.TrackItemView;
import com.valrelor.beat.widgets.tracks.TrackListActionBar;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public final class SearchTrackListFragment extends BeatFragment {
    private static final int[] TRACK_OPTIONS = {10, 20, 30, 40, 90};

    private TrackListAdapter trackListAdapter;
    private List<TrackContent> trackList;
    private FrameLayout loadingFooter;
    private ListView lvTrackList;
    private ProgressBar progressBar;
    private String keyword;

    private SearchResultTitleView titleView;

    /**
     * page is the index of the last requested page; loading is true while a request is in flight;
     * hasMoreTracks turns false once a short page arrives.
     */
    private int page = 0;
    boolean loading;
    boolean hasMoreTracks;

    public SearchTrackListFragment() {
        super();
        this.page = 0;
        // Created once and passed by reference to the adapter, so rows appended in onSuccess
        // appear after notifyDataSetChanged.
        this.trackList = new ArrayList<TrackContent>();
        this.loading = false;
        this.hasMoreTracks = true;
    }

    /**
     * The keyword travels in the arguments Bundle so it is still available when the system
     * recreates the fragment.
     */
    public static SearchTrackListFragment newInstance(String keyword) {
        SearchTrackListFragment f = new SearchTrackListFragment();
        Bundle args = new Bundle();
        args.putString("keyword", keyword);
        f.setArguments(args);
        return f;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final Bundle args = getArguments();
        if (args != null) {
            this.keyword = args.getString("keyword");
        }

        final SearchTrackListFragment fragment = this;

        final View v = inflater.inflate(R.layout.music_search_fragment_track_list, container, false);


        titleView = (SearchResultTitleView)v.findViewById(R.id.title_bar_view);
        progressBar = (ProgressBar)v.findViewById(R.id.progress_bar);

        lvTrackList = (ListView)v.findViewById(R.id.track_list);
        lvTrackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                fragment.trackListAdapter.getItem(position);
            }
        });
        // The footer is hidden until the first page arrives and is added before setAdapter,
        // because older ListView versions require footers to be added first.
        loadingFooter = (FrameLayout)LayoutInflater.from(getActivity()).inflate(R.layout.loading_footer, null);
        loadingFooter.setVisibility(View.GONE);
        lvTrackList.addFooterView(loadingFooter);

        trackListAdapter = new TrackListAdapter(
                (BeatActivity)getActivity(),
                trackList,
                ((SearchResultActivity)getActivity()).trackListActionBar);
        trackListAdapter.highlightedTitleText = keyword;
        lvTrackList.setAdapter(trackListAdapter);
        // The list stays hidden until results arrive, so only the progress bar shows at first.
        lvTrackList.setVisibility(View.GONE);

        lvTrackList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public final void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public final void onScroll(
                    AbsListView absListView,
                    int firstVisibleItem,
                    int visibleItemCount,
                    int totalItemCount) {

                // load the next page once the last row is fully visible
                if (fragment.lvTrackList.getAdapter() == null) {
                    return;
                } else if (fragment.lvTrackList.getChildCount() <= 0) {
                    return;
                } else if (fragment.lvTrackList.getLastVisiblePosition() < 0) {
                    return;
                } else if (fragment.lvTrackList.getLastVisiblePosition() != fragment.lvTrackList.getAdapter().getCount() - 1) {
                    return;
                } else {
                    // Example: with a list 800 px high, a last child ending at 780 px is fully
                    // visible and triggers a load; one ending at 820 px is cut off, so the method
                    // returns.
                    final int lastItemVisibleY = fragment.lvTrackList.getChildAt(fragment.lvTrackList.getChildCount() - 1).getBottom();
                    final int height = fragment.lvTrackList.getHeight();

                    if (lastItemVisibleY > height) {
                        return;
                    } else {
                        if (fragment.loading || !fragment.hasMoreTracks) {
                            return;
                        }
                        // The field is incremented before the call: after page 0 it becomes 1,
                        // which gives offset 50.
                        fragment.loadData(++page);
                    }
                }
            }
        });
        // onCreateView can run again on the same instance when its view is rebuilt, so old rows
        // and paging state are cleared before page 0 is fetched again.
        trackList.clear();
        page = 0;
        hasMoreTracks = true;
        loading = false;
        loadData(0);
        return v;
    }

    private static final int TRACK_PAGE_SIZE = 50;

    private void loadData(int page) {
        this.loading = true;

        int offset = 0;
        // For example, page 2 gives offset 100, which requests rows 100 to 149.
        offset = TRACK_PAGE_SIZE * page;

        TrackResolver.i(getActivity()).searchTracks(this.keyword, offset, TRACK_PAGE_SIZE, new BaseResolver.TrackSearchResultHandler() {
            @Override
            public final void onSuccess(int count, List<TrackContent> trackList, TrackContent track) {
                // The response may arrive after the fragment is detached, and touching views or
                // calling getString then would fail.
                if (!isAdded()) {
                    return;
                }

                loading = false;
                // An empty list means this is the first page, so the title is set once, using the
                // total count reported by the resolver; tapping the title closes the activity.
                if (SearchTrackListFragment.this.trackList == null || SearchTrackListFragment.this.trackList.size() <= 0) {
                    titleView.setTitleView(SearchTrackListFragment.this.keyword
                            , getString(R.string.track_num, count), new View.OnClickListener() {

                        @Override
                        public final void onClick(View v) {
                            if (!isAdded()) {
                                return;
                            }
                            getActivity().finish();
                        }
                    });
                }

                // The parameter trackList shadows the field, which is why the field is reached
                // through the qualified this.
                SearchTrackListFragment.this.trackList.addAll(trackList);
                lvTrackList.setVisibility(View.VISIBLE);
                trackListAdapter.notifyDataSetChanged();

                // A short page marks the end. For example, 50, 50 and then 12 rows: the third page
                // is below 50, so the footer is removed and paging stops. A total that is an exact
                // multiple of 50 takes one more request, which returns an empty page.
                if (trackList.size() < TRACK_PAGE_SIZE) {
                    new StringBuilder("tracks size").append(trackList.size());
                    SearchTrackListFragment.this.lvTrackList.removeFooterView(SearchTrackListFragment.this.loadingFooter);
                    hasMoreTracks = false;
                }

                // The progress bar is visible only before the first results, so this block runs
                // once: it hides the spinner and reveals the footer.
                if (SearchTrackListFragment.this.progressBar.isShown()) {
                    new StringBuilder("tracks size").append(trackList.size());
                    SearchTrackListFragment.this.lvTrackList.setVisibility(View.VISIBLE);
                    SearchTrackListFragment.this.progressBar.setVisibility(View.GONE);
                    SearchTrackListFragment.this.loadingFooter.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public final void onError(Throwable error) {
                Log.e("SearchTrackListFragment", "Error on search track", error);
                // Clearing loading lets a later scroll start another request; rows already loaded
                // stay in place.
                loading = false;
                if (isAdded()) {
                    SearchTrackListFragment.this.progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Passes TRACK_OPTIONS, 1 and a view style to the base adapter, and overrides play, star and
     * option taps so each also sends a search action log.
     */
    final class TrackListAdapter extends BaseTrackListAdapter {
        public TrackListAdapter(BeatActivity activity, List<TrackContent> data, TrackListActionBar trackListActionBar) {
            super(activity, data, trackListActionBar, TRACK_OPTIONS, 1,
                    TrackItemView.TrackItemViewStyle.NewArtistStyle);
        }

        @Override
        public final void playTracks(final TrackContent track, final int position, final boolean withShuffle) {
            // Builds a play context for just the tapped track from its id and playable id, and
            // posts it on the default EventBus for whichever subscriber handles playback.
            final RemotePlayableTrack playableTrack = new RemotePlayableTrack(track);
            final RemoteTrackPlayContext playContext =
                    new RemoteTrackPlayContext(track.getId(), playableTrack.getPlayableId());

            EventBus.getDefault().post(new Events.RequestPlayEvent(playContext));
            sendSearchActionLog(track.getId());
        }

        @Override
        public final void onClickStar(TrackItemView view, TrackContent track) {
            super.onClickStar(view, track);
            sendSearchActionLog(track.getId());
        }

        @Override
        public final void onClickOption(TrackItemView view, TrackContent track) {
            super.onClickOption(view, track);
            sendSearchActionLog(track.getId());
        }

        /**
         * Sends the keyword, the type "track" and the track id through MusicService, and hands the
         * resulting task to the fragment's then.
         */
        private void sendSearchActionLog(final String trackId) {
            SearchTrackListFragment.this.then(new MusicService(this.context)
                    .sendSearchActionLog(SearchTrackListFragment.this.keyword, "track", trackId));
        }
    }
}
