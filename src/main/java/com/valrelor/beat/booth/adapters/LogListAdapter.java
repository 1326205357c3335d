/*
 * Shows an owner's play history: recently played radio channels come first, then played tracks
 * drawn by an InnerTrackListAdapter that is given the playLogs list. loadMore first fetches
 * channel logs through UserService, then pages play logs from TrackResolver 20 at a time; if the
 * channel request fails, the track page is still requested and the previous channel list stays.
 * Positions below channelPosition map to channels, and the rest are shifted by the channel count
 * into the inner adapter, whose change notifications are forwarded as this adapter's own. A status
 * 0 download event copies stored media data onto the matching track.
 */
package com.valrelor.beat.booth.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.helpers.RadioHelper;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.rights.model.StoredTrack;
import com.valrelor.beat.widgets.RecentChannelItem;
import com.valrelor.beat.widgets.tracks.TrackListActionBar;

import java.util.ArrayList;
import java.util.List;

public final class LogListAdapter extends AbstractListAdapter {
	/**
	 * Replaced as a whole by each successful channel fetch, never appended to.
	 */
	private List<RadioChannel> channelLogs;
	/**
	 * Number of leading channel rows; it stays 0 until the first channel fetch sets it to
	 * channelLogs.size().
	 */
	private int channelPosition;
    public StarListAdapter.InnerTrackListAdapter innerAdapter;
    private final RadioHelper.RadioPlayRequestCallback radioPlayRequestCallback;
	/**
	 * Option codes passed to the inner adapter; the constructor drops 80 when the viewer is not
	 * the owner.
	 */
	private int[] trackOptions = {10, 20, 30, 40, 90, 80};
	public boolean hasMore;
	public boolean loading;
    int page;
	public List<TrackContent> playLogs;

	public LogListAdapter(Context context, UserContent owner, UserContent currentUser, TrackListActionBar actionbar, RadioHelper.RadioPlayRequestCallback radioPlayRequestCallback) {
		super(context, owner);

		this.channelPosition = 0;
		this.playLogs = new ArrayList();
		this.channelLogs = new ArrayList();
		this.radioPlayRequestCallback = radioPlayRequestCallback;
        // Uses the currentUser parameter rather than the base field, and both user ids must be
        // non-null here.
        if (!currentUser.getUserId().equals(owner.getUserId())) {
            this.trackOptions = new int[] {10, 20, 30, 40, 90};
        }
        innerAdapter = new StarListAdapter.InnerTrackListAdapter((BeatActivity) context, owner, playLogs, actionbar, trackOptions, "play_logs", false);
        // Forwards the inner adapter's change and invalidation so a list view bound to this
        // adapter redraws.
        innerAdapter.registerDataSetObserver(new DataSetObserver() {
            public final void onChanged() {
                notifyDataSetChanged();
            }

            public final void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
	}

    public final void init() {
        super.init();
        // channelLogs is not cleared here; the next successful channel fetch in loadMore replaces
        // it.
        playLogs.clear();
        hasMore = true;
        page = 1;
        loading = false;
        loadMore();
    }

    public final boolean hasMore() {
        return hasMore;
    }

    public final void loadMore() {
        if (!loading) {
            loading = true;

            UserService service = new UserService(context);
            // Channels are fetched again on every loadMore call, before each track page is
            // requested.
            BeatApp.getInstance().then(service.getPlayChannelLogs(owner.getUserId()), new CompleteCallback() {

                protected final void onSuccess(final Object result) {
                    List<RadioChannel> channels = (List<RadioChannel>)result;
                    // A null result keeps the previous channel list, and channelPosition is then
                    // reset to its size.
                    if (channels != null) {
                        channelLogs = channels;
                    }
                    channelPosition = channelLogs.size();
                    TrackResolver.i(context).getPlayLogs(owner.getUserId(), page, 20, new BaseResolver.AlbumListWithTotalCountResultHandler() {

                        public final void onSuccess(final Object result) {
                            if (result != null) {
                                loading = false;
                                final Pair<Integer, List<TrackContent>> resultObj = (Pair<Integer, List<TrackContent>>) result;
                                ((BeatActivity) context).runOnUiThread(new Runnable() {
                                    public final void run() {
                                        // Tracks already in playLogs are skipped, so pages that
                                        // overlap do not add duplicates; the check relies on
                                        // TrackContent.equals.
                                        List<TrackContent> newTracks = new ArrayList<TrackContent>();
                                        for (TrackContent track : resultObj.second) {
                                            if (!playLogs.contains(track)) {
                                                newTracks.add(track);
                                            }
                                        }
                                        playLogs.addAll(newTracks);
                                        notifyDataSetChanged();
                                    }
                                });

                                // The end is judged against the total count in resultObj.first
                                // rather than the page size: with a total of 45, the end is
                                // reported once playLogs holds 45 or more tracks.
                                if (playLogs.size() >= resultObj.first) {
                                    hasMore = false;
                                    notifyOnReachEnd(true);
                                } else {
                                    hasMore = true;
                                    notifyOnReachEnd(false);
                                    page++;
                                }
                            }
                        }

                        public final void onError(Throwable error) {
                            // A failed page leaves page unchanged so the next loadMore retries it,
                            // and hasMore stays true so the caller can try again.
                            loading = false;
                            hasMore = true;
                            notifyOnReachEnd(false);
                            Log.e("LogListAdapter", "Error on TrackResolver.getPlayLogs", error);
                        }
                    });
                }

                // When the channel fetch fails, the same track page is still loaded, and
                // channelLogs and channelPosition keep their earlier values.
                protected final void onError(Throwable error) {
                    super.onError(error);
                    TrackResolver.i(context).getPlayLogs(owner.getUserId(), page, 20,  new BaseResolver.AlbumListWithTotalCountResultHandler() {

                        public final void onSuccess(Object result) {
                            if (result != null) {
                                loading = false;
                                final Pair<Integer, List<TrackContent>> resultObj = (Pair<Integer, List<TrackContent>>) result;
                                ((BeatActivity) context).runOnUiThread(new Runnable() {
                                    public final void run() {
                                        List<TrackContent> newTracks = new ArrayList<TrackContent>();
                                        // Same duplicate filter as the success path, so either
                                        // path appends a page the same way.
                                        for (TrackContent track : resultObj.second) {
                                            if (!playLogs.contains(track)) {
                                                newTracks.add(track);
                                            }
                                        }
                                        playLogs.addAll(newTracks);

                                        notifyDataSetChanged();
                                    }
                                });

                                if (playLogs.size() >= resultObj.first) {
                                    hasMore = false;
                                    notifyOnReachEnd(true);
                                } else {
                                    hasMore = true;
                                    notifyOnReachEnd(false);
                                    page++;
                                }
                            }
                        }

                        public final void onError(Throwable error) {
                            loading = false;
                            hasMore = true;
                            notifyOnReachEnd(false);
                            Log.e("LogListAdapter", "Error on TrackResolver.getPlayLogs", error);
                        }
                    });
                }
            });
        }
    }

    public final int getCount() {
        // Channel rows plus the inner adapter's rows.
        return innerAdapter.getCount() + channelLogs.size();
    }

    /**
     * Positions below channelPosition return a RadioChannel; the rest are shifted by the channel
     * count, so with 3 channels position 5 is inner item 2.
     */
    public final Object getItem(int position) {
        if (channelLogs.size() > 0 && position < channelPosition) {
            return channelLogs.get(position);
        }
        return innerAdapter.getItem(position - channelLogs.size());
    }

    public final long getItemId(int position) {
        return (long)position;
    }

    public final int getViewTypeCount() {
        return 2;
    }

    /**
     * Type 0 is a channel row and type 1 a track row, the two types counted by getViewTypeCount.
     */
    public final int getItemViewType(int position) {
        int itemViewType;
        // Channel rows come first, track rows follow
        if (channelLogs.size() > 0 && position < channelPosition) {
            itemViewType = 0;
        } else {
            itemViewType = 1;
        }
        return itemViewType;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (channelLogs.size() > 0) {
            if (position < channelPosition) {
                RecentChannelItem item;
                // A recycled RecentChannelItem is rebound with setData; otherwise a new item is
                // built with the play-request callback.
                if (convertView instanceof RecentChannelItem) {
                    item = (RecentChannelItem) convertView;
                    item.setData(channelLogs.get(position));
                } else {
                    item = new RecentChannelItem(context, channelLogs.get(position), radioPlayRequestCallback);
                }
                if (position < channelPosition) {
                    item.divider.setVisibility(View.VISIBLE);
                }
                view = item;
            } else {
                // Track rows pass convertView on to the inner adapter, with the position shifted
                // past the channel rows.
                view = innerAdapter.getView(position - channelLogs.size(), convertView, parent);
            }
        } else {
            view = innerAdapter.getView(position, convertView, parent);
        }
        return view;
    }

    /**
     * For status 0 the first play-log track with the stored track's id gets its media id and local
     * path and the list redraws; other statuses and events without a track id are ignored.
     */
    public final void onEventMainThread(Events.TrackDownloadStatusEvent bus) {
        StoredTrack storedTrack = bus.getStoredTrack();
        if (storedTrack != null && storedTrack.trackId != null) {
            switch (bus.getStatus()) {
                case 0:
                    for (TrackContent track : playLogs) {
                        if (track.getId().equals(storedTrack.trackId)) {
                            track.setMediaId(String.valueOf(storedTrack.mediaId));
                            track.setAudioFilepath(storedTrack.localPath);
                            notifyDataSetChanged();
                            break;
                        }
                    }
                    break;
            }
        }
    }
    /**
     * Unregisters through the base class, clears both lists and the paging state, then notifies so
     * the view shows an empty list; a later init starts again from page 1.
     */
    public final void terminate() {
        super.terminate();
        playLogs.clear();
        channelLogs.clear();
        page = 1;
        hasMore = true;
        loading = false;
        notifyDataSetChanged();
    }
}
