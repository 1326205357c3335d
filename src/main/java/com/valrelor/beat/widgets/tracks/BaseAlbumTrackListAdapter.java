/*
 * Adapts a list of tracks for a list view, with at most one display ad row inserted at position 1.
 * compatItems is the row list: type 0 entries stand for tracks and keep no reference to them, type
 * 1 entries hold an ad, and getView turns a row position into a tracks index by subtracting the ad
 * rows up to and including it. Selected tracks are kept in selectedTracks, and while any are
 * selected a tap toggles selection instead of playing. Playing goes through an adult check and an
 * availability check before reaching the subclass's playTracks. Star toggles call TrackResolver
 * and put the returned track into tracks.
 */
package com.valrelor.beat.widgets.tracks;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.helpers.AdvertisingHelper;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.utils.ScreenUtil;
import com.valrelor.beat.widgets.AdultVerifyDialog;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.valrelor.beat.widgets.TrackDisplayAdWidget;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BaseAlbumTrackListAdapter extends BaseAdapter {
    private static final String TAG = "BaseListAdapter";

    BeatActivity context;
    List<TrackContent> tracks;
    /**
     * Passed unchanged to each row's option menu.
     */
    final int[] trackOptions;
    /**
     * Bit flags; bit 1 turns on the album title in track rows.
     */
    private int options;
    private int trackItemViewStyle;
    private List<TrackContent> selectedTracks;
    private OnTrackCheckedListener onTrackCheckedListener;
    /**
     * One entry per visible row; the number and order of type 0 entries must match tracks, or the
     * position mapping in getView picks the wrong track.
     */
    List<TrackItemCompat> compatItems;

    public static interface OnTrackCheckedListener {
        void onChecked(String trackId);
        void onUnchecked(String trackId);
    }

    public BaseAlbumTrackListAdapter(BeatActivity context, List<TrackContent> tracks, int[] trackOptions, int options, int style) {
        // Fails at construction rather than later inside a click or view callback.
        if (context == null) throw new NullPointerException("context is null");
        this.context = context;
        this.tracks = tracks;
        this.selectedTracks = new ArrayList<TrackContent>();
        this.trackOptions = trackOptions;
        this.options = options;
        this.trackItemViewStyle = style;
        makeCompatItems();
    }

    private void makeCompatItems() {
        compatItems = new ArrayList<>();
        // A null track list yields an empty row list, so getCount returns 0.
        if (tracks != null) {
            for (TrackContent track : tracks) {
                compatItems.add(new TrackItemCompat(track));
            }
        }
    }

    @Override public int getCount() {
        return compatItems == null ? 0 : compatItems.size();
    }

    @Override public Object getItem(int position) {
        return getCompatItem(position);
    }

    private TrackItemCompat getCompatItem(int position) {
        return compatItems == null ? null : compatItems.get(position);
    }

    /**
     * Only the values 0 and 1 are returned, matching getViewTypeCount, so the list view recycles
     * ad and track rows separately.
     */
    @Override public int getItemViewType(int position) {
        TrackItemCompat item = compatItems.get(position);
        return item.type == 0 ? 0 : 1;
    }

    @Override public int getViewTypeCount() {
        return 2;
    }

    /**
     * Ids are row positions, so they shift whenever an ad row is inserted or removed.
     */
    @Override public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        switch (getItemViewType(position)) {
            case 1:
                // A convertView of another class is not reused, and a fresh ad widget is built
                // instead.
                if (convertView == null || !(convertView instanceof TrackDisplayAdWidget)) {
                    view = new TrackDisplayAdWidget(context, TrackDisplayAdWidget.Style.RoundSmallStyle);
                    view.setPadding(ScreenUtil.toPx(12.0F), 0, ScreenUtil.toPx(10.0F), 0);
                } else {
                    view = (TrackDisplayAdWidget)convertView;
                }
                // Captured so the clear callback can find this ad's row by id later.
                final RadioAd ad = getCompatItem(position).ad;
                ((TrackDisplayAdWidget)view).setDisplayAd(ad, new AdvertisingHelper.OnClearAdListener() {
                    @Override
                    public void onClear(Map<String, Object> data) {
                        // Removes the first ad row with the same id; the break stops the loop
                        // straight after the removal, so iteration never goes on over a list that
                        // was just changed.
                        for (TrackItemCompat compatItem : compatItems) {
                            if (1 == compatItem.type && compatItem.ad.getId().equals(ad.getId())) {
                                compatItems.remove(compatItem);
                                break;
                            }
                        }
                        notifyDataSetChanged();
                    }
                });
                break;
            default:
                int trackPosition = 0;

                if (compatItems != null && compatItems.size() != 0) {
                    int n = 0;
                    // Counts ad rows at or before this position; for rows [t0, ad, t1, t2], row 3
                    // gives n = 1 and trackPosition 2, and row 0 gives 0.
                    for (int i = 0; i <= position; i++) {
                        if (compatItems.get(i).type == 1) { n++; }
                    }
                    trackPosition = position - n;
                }
                if (convertView == null || !(convertView instanceof TrackItemView)) {
                    view = new TrackItemView(context, trackItemViewStyle);
                } else {
                    view = (TrackItemView) convertView;
                }
                final TrackContent track = tracks.get(trackPosition);
                ((TrackItemView) view).setShowAlbumTitle((options & 1) == 1);
                ((TrackItemView) view).setDiscVisible(isShowDiscNumber());
                ((TrackItemView) view).setAlbumArtistName(getAlbumArtistName());
                ((TrackItemView) view).setTrack(track);
                ((TrackItemView) view).setChecked(selectedTracks.contains(track));
                // Copied into a final local so the click callback can use it.
                final int finalTrackPosition = trackPosition;
                ((TrackItemView)view).setOnClickTrackListener(new TrackItemView.OnClickTrackListener() {
                    @Override
                    public void onClick(TrackItemView view, TrackContent track) {
                        onClickTrack(finalTrackPosition, view, track);
                    }
                });
                ((TrackItemView)view).setOnShowOptionMenuListener(new TrackItemView.OnClickTrackListener() {
                    @Override
                    public void onClick(TrackItemView view, TrackContent track) {
                        view.showOptionMenu(context, trackOptions);
                    }
                });
                ((TrackItemView)view).setCheckedChangeListener(new TrackItemView.OnStateChangeListener() {
                    @Override
                    public void onStateChange(TrackItemView view, TrackContent track, boolean checked) {
                        if (checked) {
                            checkItem(track, view);
                        } else {
                            uncheckItem(track, view);
                        }
                    }
                });
                ((TrackItemView)view).setOnPlayingStarButtonClickListener(new TrackItemView.OnClickTrackListener() {
                    @Override
                    public void onClick(final TrackItemView view, TrackContent track) {
                        // The current starred flag picks which call is made, unstar or star.
                        if (track.isStarred()) {
                            TrackResolver.i(context).unstarTrack(track.getId(), new BaseResolver.AlbumListWithTotalCountResultHandler() {
                                @Override public void onSuccess(Object result) {
                                    TrackContent t = (TrackContent) result;

                                    // Finds the local entry by id, or by media id when the ids do
                                    // not match, and swaps in the returned track so that later
                                    // binds of that row read the new star state.
                                    int trackIndex = -1;
                                    for (int i = 0, s = tracks.size(); i < s; i++) {
                                        TrackContent localTrack = tracks.get(i);
                                        if (  (t.getId() != null && t.getId().equals(localTrack.getId()))
                                           || (t.getMediaId() != null && t.getMediaId().equals(localTrack.getMediaId())) ) {
                                            trackIndex = i;
                                            break;
                                        }
                                    }
                                    // A track that is no longer in the list is ignored.
                                    if (trackIndex >= 0) {
                                        tracks.set(trackIndex, t);
                                    }
                                }

                                @Override public void onError(Throwable throwable) {
                                    Log.e(TAG, "Error on MixResolver#unstarTrack()", throwable);
                                }
                            });
                        } else {
                            TrackResolver.i(context).starTrack(track.getId(), new BaseResolver.AlbumListWithTotalCountResultHandler() {
                                @Override public void onSuccess(Object result) {
                                    TrackContent t = (TrackContent) result;

                                    // Same lookup and replacement as for unstarring.
                                    int trackIndex = -1;
                                    for (int i = 0, s = tracks.size(); i < s; i++) {
                                        TrackContent localTrack = tracks.get(i);
                                        if (  (t.getId() != null && t.getId().equals(localTrack.getId()))
                                           || (t.getMediaId() != null && t.getMediaId().equals(localTrack.getMediaId())) ) {
                                            trackIndex = i;
                                            break;
                                        }
                                    }
                                    if (trackIndex >= 0) {
                                        tracks.set(trackIndex, t);
                                    }
                                }

                                @Override public void onError(Throwable throwable) {
                                    Log.e(TAG, "Error on MixResolver#starTrack()", throwable);
                                }
                            });
                        }
                    }
                });
                break;
        }

        return view;
    }

    /**
     * Subclasses override this to show disc numbers in track rows.
     */
    protected boolean isShowDiscNumber() {
        return false;
    }

    /**
     * The listener gets the track id, the whole list is refreshed, and a given row view is also
     * marked checked directly.
     */
    void checkItem(TrackContent track, TrackItemView view) {
        selectedTracks.add(track);
        if (onTrackCheckedListener != null) {
            onTrackCheckedListener.onChecked(track.getId());
        }
        notifyDataSetChanged();
        if (view == null) notifyDataSetChanged();
        else view.setChecked(true);
    }

    void uncheckItem(TrackContent track, TrackItemView view) {
        // Removes one equal entry; with a row view only that row is updated, otherwise the whole
        // list is refreshed.
        selectedTracks.remove(track);
        if (onTrackCheckedListener != null) {
            onTrackCheckedListener.onUnchecked(track.getId());
        }
        if (view == null) notifyDataSetChanged();
        else view.setChecked(false);
    }

    protected final void onClickTrack(final int position, final TrackItemView view, final TrackContent track) {
        // Set on every tap, whether or not playback follows.
        BeatApp.isMusicExplicitPlay = true;
        // Once anything is selected, taps only toggle selection and never start playback.
        if (selectedTracks.size() > 0) {
            if (selectedTracks.contains(track)) {
                uncheckItem(track, view);
            } else {
                checkItem(track, view);
            }
        } else {
            // Verification is asked only outside the global version, for explicit tracks with no
            // local audio, and only when UserService says it is needed.
            if (!BeatPreference.isGlobalVersion() && !track.hasLocalAudio() && track.isParentalAdvisory() &&
                    UserService.needVerification()) {
                AdultVerifyDialog adultVerifyDialog = new AdultVerifyDialog() {
                    @Override
                    public void onSuccess() {
                        // view.playing is read when verification succeeds, not when the row was
                        // tapped.
                        playTrack(view.playing, track, position);
                    }

                    @Override
                    public void onCancel() {
                    }
                };
                adultVerifyDialog.showDialog(context);
            } else {
                playTrack(view.playing, track, position);
            }
        }
    }

    public final void playTrack(final boolean isPlaying, final TrackContent track, final int position) {
        // When the tapped row is already playing, a player control event with code 0 is posted
        // instead of playing again.
        if (isPlaying) {
            EventBus.getDefault().post(new Events.PlayerControlEvent(0));
        } else {
            // A track the service marks unavailable can still be played from local audio; only
            // when neither is true is an error shown.
            if (!track.isAvailable() && !track.hasLocalAudio()) {
                BeatToastDialog.showError(R.string.playback_error_service_not_available);
            } else {
                playTracks(track, position);
            }
        }
    }

    /**
     * Receives the tapped track and its index in tracks, not its row position.
     */
    protected abstract void playTracks(TrackContent track, int position);

    public final void setOnTrackCheckedListener(OnTrackCheckedListener l) {
        onTrackCheckedListener = l;
    }

    protected String getAlbumArtistName() {
        // Uses the first track's artist, and an empty string for a null or empty list or a null
        // name.
        return tracks != null && tracks.size() > 0 ? (tracks.get(0).getArtistName() != null ? tracks.get(0).getArtistName() : "") : "";
    }

    /**
     * Appends to tracks and compatItems together to keep them in step; an existing ad row stays
     * where it is.
     */
    public final void addTracks(List<TrackContent> newTracks) {
        tracks.addAll(newTracks);
        for (TrackContent track : newTracks) {
            compatItems.add(new TrackItemCompat(track));
        }
        notifyDataSetChanged();
    }

    public final void setTrackDisplayAd(RadioAd ad) {
        final int itemsSize = compatItems.size();

        // The ad always goes to index 1, so [t0, t1, t2] becomes [t0, ad, t1, t2]; with no rows
        // the ad is dropped.
        if (itemsSize > 0) {
            // Here've already added some tracks
            compatItems.add(1, new TrackItemCompat(ad));
        }
        // Refreshes the list even when no ad was added.
        notifyDataSetChanged();
    }

    /**
     * Row kind used by getView: 0 for a track, 1 for an ad.
     */
    final class TrackItemCompat {
        int type;
        RadioAd ad;

        /**
         * Only the type is kept; the track itself is looked up in tracks by position.
         */
        public TrackItemCompat(TrackContent track) {
            type = 0;
        }

        public TrackItemCompat(RadioAd ad) {
            this.ad = ad;
            type = 1;
        }
    }
}
