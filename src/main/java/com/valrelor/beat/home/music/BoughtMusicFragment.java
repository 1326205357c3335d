/*
 * Fragment that lists the user's purchased tracks in pages of 30, and plays from any row with
 * every loaded track as the queue. onCreateView builds the adapter and starts the first load only
 * while no adapter exists. After that, reaching the list's end while scrolling is idle calls
 * loadList again. The loadMoreData flag, pager.offset, lastQueriedOffset and lastPageShown
 * together decide whether a reply is appended, reported as the end, or dropped. Tapping a track
 * posts a play request on the default EventBus.
 */
package com.valrelor.beat.home.music;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.api.BeatPager;
import com.valrelor.beat.fragments.BeatFragment;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.services.impl.context.PurchasedTrackPlayContext;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.valrelor.beat.widgets.tracks.BaseTrackListAdapter;
import com.valrelor.beat.widgets.tracks.TrackItemView;
import com.valrelor.beat.widgets.tracks.TrackListActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BoughtMusicFragment extends BeatFragment implements AbsListView.OnScrollListener {
    /**
     * Advanced by the size of each non-empty reply, so the next request starts after the last
     * track loaded.
     */
    protected final BeatPager pager = new BeatPager(0, 30);
    protected ProgressBar progressBar;
    protected BoughtMusicFragment.TrackListAdapter adapter;
    private ListView listView;
    /**
     * Created in onCreate, so onCreateView and scrolling can rely on it. It is true from the time
     * a request is sent until its reply or error is handled.
     */
    private AtomicBoolean loadMoreData;
    /**
     * -1 means no reply has been recorded since the list was made. The end-of-list message needs
     * an empty page at the offset the previous reply left.
     */
    private int lastQueriedOffset = -1;
    /**
     * Once set, it is never cleared, so loadList does nothing for the rest of this fragment
     * instance's life.
     */
    boolean lastPageShown = false;
    private List<TrackContent> trackList;

    public BoughtMusicFragment() {
    }

    public static Fragment newInstance() {
        return new BoughtMusicFragment();
    }

    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        this.loadMoreData = new AtomicBoolean(false);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music_bought, container, false);
        this.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        this.listView = (ListView) view.findViewById(R.id.list);
        // Offsets reset with the list, adapter and first load, made only while adapter is null. A
        // recreated view keeps the loaded tracks and goes on paging after them.
        TrackListActionBar trackListActionBar = (TrackListActionBar) view.findViewById(R.id.track_list_action_bar);
        trackListActionBar.enableFeatures(5);
        if (this.adapter == null) {
            this.pager.offset = 0;
            this.lastQueriedOffset = -1;
            this.trackList = new ArrayList();
            this.adapter = new BoughtMusicFragment.TrackListAdapter((BeatActivity) this.getActivity(), this.trackList, trackListActionBar);
            this.loadList();
        }

        this.listView.setAdapter(this.adapter);
        // The image loader pauses while scrolling and flinging, and forwards the scroll events to
        // this fragment so the end-of-list check still runs.
        this.listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true, this));
        return view;
    }

    // Loads the next page once scrolling stops within the last five items
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // With 30 items, loading starts once position 25 is visible. The flag blocks a second
        // request while one is pending.
        if (!this.loadMoreData.get() && scrollState == SCROLL_STATE_IDLE && this.listView.getLastVisiblePosition() >= this.listView.getCount() - 5) {
            this.loadList();
        }

    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Shows the progress bar, raises the in-flight flag and asks the resolver for the page at
     * pager.offset.
     */
    private void loadList() {
        if (!lastPageShown) {
            final BoughtMusicFragment fragment = this;
            this.loadMoreData.set(true);
            this.progressBar.setVisibility(View.VISIBLE);
            TrackResolver.create(getActivity()).getBoughtTracks(this.pager, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                public void onSuccess(Object model) {
                    List boughtTracks = (List) model;
                    fragment.progressBar.setVisibility(View.GONE);

                    // An empty first reply also takes this branch, so an empty adapter is still
                    // notified and no end message appears.
                    if (boughtTracks != null && (boughtTracks.size() != 0 || fragment.adapter.getCount() == 0)) {
                        BoughtMusicFragment.this.pager.offset += boughtTracks.size();
                        fragment.trackList.addAll(boughtTracks);
                        fragment.adapter.notifyDataSetChanged();
                    } else if (fragment.lastQueriedOffset == fragment.pager.offset && !fragment.lastPageShown) {
                        BeatToastDialog.showErrorShort(fragment.getString(R.string.no_more_retrive_purchased));
                        fragment.lastPageShown = true;
                    }

                    // Recorded after the offset has moved, so an empty reply can be compared with
                    // the offset the previous reply left.
                    fragment.lastQueriedOffset = fragment.pager.offset;
                    fragment.loadMoreData.set(false);
                }

                // The offset is left as it was, so the next idle scroll near the end asks for the
                // same page again.
                public void onError(Throwable throwable) {
                    fragment.progressBar.setVisibility(View.GONE);

                    BeatToastDialog.showErrorShort(fragment.getString(R.string.error_retrive_purchased));
                    // The pager is logged as a string, so the entry shows which page failed.
                    Log.e("beat.library.purchased", "requestMoreData with page " + fragment.pager, throwable);
                    fragment.loadMoreData.set(false);
                }
            });
        }
    }

    static final class TrackListAdapter extends BaseTrackListAdapter {
        private static final int[] TRACK_OPTIONS = new int[]{30, 40, 90};

        public TrackListAdapter(BeatActivity context, List<TrackContent> trackList, TrackListActionBar actionBar) {
            super(context, trackList, actionBar, TRACK_OPTIONS, 0, TrackItemView.TrackItemViewStyle.NewArtistStyle);
        }

        /**
         * The queue holds the IDs of all tracks loaded so far, in list order, plus the tapped
         * track's ID and position. Pages that have not loaded yet are left out.
         */
        public void playTracks(TrackContent track, int position, boolean isShuffleOn) {
            List ids = new ArrayList();
            Iterator iterator = this.tracks.iterator();

            while (iterator.hasNext()) {
                TrackContent t = (TrackContent) iterator.next();
                ids.add(t.getId());
            }

            PurchasedTrackPlayContext playContext = new PurchasedTrackPlayContext(track.getId(), ids, position);
            EventBus.getDefault().post(new Events.RequestPlayEvent(playContext));
        }
    }
}
