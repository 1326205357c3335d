/*
 * Shows a booth owner's starred tracks as one list: row 0 is a StarPlayHeader, or a blank-slate
 * message when there are no tracks, followed by track rows rendered by an inner track adapter.
 * Both adapters share the same track list, and the inner adapter's change notifications are
 * forwarded outward. loadMore pages through starred tracks, either by user id or for a chosen
 * month, appending each page and stopping when the list reaches the reported total. init resets
 * paging and bumps a generation counter so replies to earlier requests are ignored. EventBus
 * events keep the list in step when tracks are starred, unstarred or finish downloading.
 */
package com.valrelor.beat.booth.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.api.model.StarTrackFilter;
import com.valrelor.beat.helpers.RadioHelper;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.rights.model.StoredTrack;
import com.valrelor.beat.services.impl.context.RemoteListPlayContext;
import com.valrelor.beat.widgets.StarPlayHeader;
import com.valrelor.beat.widgets.tracks.BaseTrackListAdapter;
import com.valrelor.beat.widgets.tracks.TrackItemView;
import com.valrelor.beat.widgets.tracks.TrackListActionBar;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Booth Star list
 */
public final class StarListAdapter extends AbstractListAdapter {

    /**
     * Handed unchanged to the inner track adapter as its options.
     */
    private static final int[] TRACK_OPTIONS = new int[] {
            10, 20, 30, 40, 90
    };

    /**
     * Shared with innerAdapter: paging, the filter reset and the star events all edit this one
     * list, and the inner adapter renders it.
     */
    List<TrackContent> tracksStar = new ArrayList<>();
    public InnerTrackListAdapter innerAdapter;
    private StarPlayHeader starPlayHeader;
    public boolean loading;
    /**
     * True while more pages may exist; also set back to true after an error so paging can be
     * retried.
     */
    public boolean hasMore;
    /**
     * One-based number of the next page to request; advanced only after a page arrives with more
     * still to come.
     */
    int page;
    /**
     * Null or empty-keyed means the unfiltered by-user listing; otherwise loadMore asks for the
     * filter's year and month.
     */
    private StarTrackFilter currentFilter;
    /**
     * Each request captures this value when it starts and its reply is dropped if it has changed,
     * so a slow page from before a filter change can't land in the new list.
     */
    private int requestGeneration;
    /**
     * Inflated once and reused as row 0 whenever there are no tracks.
     */
    private View blankSlate;

    public StarListAdapter(Context context, UserContent owner, TrackListActionBar trackListActionBar) {

        super(context, owner);
        innerAdapter = new InnerTrackListAdapter((BeatActivity) context, owner, tracksStar, trackListActionBar, TRACK_OPTIONS, "star", true);
        // Forwards the inner adapter's notifications so the outer list refreshes whenever the
        // inner one changes.
        innerAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    @Override
    public void init() {

        super.init();
        tracksStar.clear();
        hasMore = true;
        page = 1;
        // Clearing loading here lets the new request start even while one from the old generation
        // is still pending.
        loading = false;
        requestGeneration++;
        loadMore();
    }

    @Override
    public boolean hasMore() {

        return hasMore;
    }

    @Override
    public void loadMore() {

        if (loading == false) {
            loading = true;
            final int generation = requestGeneration;
            BaseResolver.AlbumListWithTotalCountResultHandler albumListWithTotalCountResultHandler = new BaseResolver.AlbumListWithTotalCountResultHandler() {
                @Override
                public void onSuccess(Object result) {

                    // The reply's first value is the total number of starred tracks, the second is
                    // this page of them.
                    Pair<Integer, List<TrackContent>> pair = (Pair<Integer, List<TrackContent>>) result;

                    if (pair != null) {
                        final int totalTracks = pair.first;  // total count
                        final List<TrackContent> tracks = pair.second;  // track list

                        ((BeatActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Drops a reply that belongs to a request made before the latest
                                // init.
                                if (generation != requestGeneration) {
                                    return;
                                }
                                loading = false;
                                tracksStar.addAll(tracks);
                                notifyDataSetChanged();

                                // Paging stops once the list holds the reported total; with a
                                // total of 45 and monthly pages of 20, pages 1 and 2 leave 20 and
                                // 40 tracks and advance the page, and page 3 brings it to 45 and
                                // ends paging.
                                if (tracksStar.size() >= totalTracks) {
                                    hasMore = false;
                                    notifyOnReachEnd(true);
                                } else {
                                    hasMore = true;
                                    notifyOnReachEnd(false);
                                    page++;
                                }
                            }
                        });
                    }
                }

                @Override
                public void onError(Throwable throwable) {

                    if (generation != requestGeneration) {
                        return;
                    }
                    loading = false;
                    // An error leaves page unchanged and reports no end, so the next loadMore asks
                    // for the same page again.
                    hasMore = true;
                    notifyOnReachEnd(false);
                    Log.e("StarListAdapter", "Error on TrackResolver.getStarredTracks", throwable);
                }
            };

            // A filter with a non-empty key selects the monthly query with pages of 20; otherwise
            // the owner's starred tracks are paged by user id.
            if (currentFilter != null && !TextUtils.isEmpty(currentFilter.key)) {
                TrackResolver.i(context).getStarredTracksMonthly(currentFilter.year, currentFilter.month, page, 20, albumListWithTotalCountResultHandler);
            } else {
                TrackResolver.i(context).getStarredTracksByUserId(owner.getUserId(), page, albumListWithTotalCountResultHandler);
            }
        }
    }

    @Override
    public int getCount() {

        // One row ahead of the tracks for the header or blank slate, so the count is never below
        // 1.
        return innerAdapter.getCount() + 1; // +1 for player header
    }

    @Override
    public Object getItem(int position) {

        // Row 0 has no item; later rows shift down by one into the inner adapter.
        return position == 0 ? null : innerAdapter.getItem(position - 1);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public int getViewTypeCount() {

        return 3;   // playerHeader, item, blankslate
    }

    @Override
    public int getItemViewType(int position) {

        if (position == 0) {
            // Row 0 is the play header when tracks exist and the blank slate otherwise; every
            // other row is a track.
            return (innerAdapter.getCount() > 0) ? 0 : 2;
        } else {
            return 1;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;
        switch (getItemViewType(position)) {
            case 0:
                // The header is built once and reused; choosing a filter stores it and calls init,
                // which empties the list and loads from page 1 under the new filter.
                if (starPlayHeader == null) {
                    starPlayHeader = new StarPlayHeader(context, owner);
                    starPlayHeader.setOnFilterListener(new StarPlayHeader.OnFilterListener() {
                        @Override
                        public void onFilter(StarTrackFilter filter) {
                            currentFilter = filter;
                            init();
                        }
                    });
                }
                view = starPlayHeader;
                break;
            case 2:
                if (blankSlate == null) {
                    blankSlate = LayoutInflater.from(context).inflate(R.layout.booth_blank_slate, null);
                }

                if (owner != null) {
                    // isMyHistory picks the wording for the viewer's own booth or someone else's;
                    // the owner's name is formatted into the string either way.
                    int textResID = isMyHistory() ? R.string.booth_blank_slate_star_mine : R.string.booth_blank_slate_star;
                    ((TextView) blankSlate.findViewById(R.id.txt_blank_slate)).setText(Html.fromHtml(context.getResources().getString(textResID, owner.getName())));
                }
                view = blankSlate;
                break;
            default:
                // Track rows are delegated with the header row taken off the position.
                view = innerAdapter.getView(position - 1, convertView, parent);
                break;
        }

        return view;
    }

    /**
     * With EventBus, a method of this name is delivered on the main thread once the adapter is
     * registered. A starred track is prepended unless a track with the same id is already listed;
     * an unstarred one is removed by id, and nothing changes if it isn't listed.
     */
    public void onEventMainThread(Events.TrackStarStatusEvent event) {

        final String id = event.track.getId();
        if (event.track.isStarred()) {
            // Newly starred tracks are added at the top of the list.
            boolean dupl = false;
            for (TrackContent st : tracksStar) {
                if (st.getId().equals(event.track.getId())) {
                    dupl = true;
                    break;
                }
            }
            if (!dupl) {
                tracksStar.add(0, event.track);
                notifyDataSetChanged();
            }
        } else {
            TrackContent t = null;
            for (TrackContent track : tracksStar) {
                if (track.getId().equals(id)) {
                    t = track;
                    break;
                }
            }
            if (t != null) {
                tracksStar.remove(t);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Only status 0 is handled: the first track with the matching id takes the stored media id and
     * local file path, and the list is refreshed even if no track matched.
     */
    public void onEventMainThread(Events.TrackDownloadStatusEvent event) {

        StoredTrack track = event.getStoredTrack();
        if (track != null && track.trackId != null) {
            switch (event.getStatus()) {
                case 0:
                    for (TrackContent trackContent : tracksStar) {
                        if (trackContent.getId().equals(track.trackId)) {
                            trackContent.setMediaId(String.valueOf(track.mediaId));
                            trackContent.setAudioFilepath(track.localPath);
                            break;
                        }
                    }

                    notifyDataSetChanged();
                    break;
            }
        }
    }

    /**
     * Track adapter for the starred rows that also holds the booth owner and a play context id,
     * both used when starting playback.
     */
    public static final class InnerTrackListAdapter extends BaseTrackListAdapter {
        private UserContent owner;
        private String contextId;
        private boolean isStarList;

        public InnerTrackListAdapter(BeatActivity context, UserContent owner, List<TrackContent> tracks, TrackListActionBar controller, int[] options, String contextId, boolean isStarList) {

            super(context, tracks, controller, options, 0, TrackItemView.TrackItemViewStyle.NewArtistStyle);
            this.owner = owner;
            this.contextId = contextId;
            this.isStarList = isStarList;
        }

        @Override
        public void playTracks(TrackContent firstTrack, int startIdx, boolean shuffle) {

            // This local shadows the field, which the remote branch reads through this.contextId.
            // Global-version builds play only the tapped track on radio, with the id chosen by
            // whether this is a star list; other builds post a play request carrying every listed
            // track id, the start index and the shuffle flag.
            String contextId;
            if (BeatPreference.isGlobalVersion()) {
                contextId = (isStarList) ? "120" : "124";
                RadioHelper.playSongOnRadio(context, firstTrack.getId(), contextId);
            } else {
                List<String> trackIdsList = new ArrayList<>();
                for (TrackContent track : tracks) {
                    trackIdsList.add(track.getId());
                }
                RemoteListPlayContext playContext = new RemoteListPlayContext(this.contextId, owner.getName(), owner.getUserId(), trackIdsList, isStarList, startIdx);
                playContext.setShuffle(shuffle, true);

                EventBus.getDefault().post(new Events.RequestPlayEvent(playContext));
            }
        }
    }
}
