/*
 * Backs a RecyclerView that lists a mix's tracks in order, plus a trailing footer row that opens
 * track adding when the mix is editable. Each row comes from the ordered mixTracks list, and its
 * key looks up the track data in the tracks map. Tracks that are not loaded yet are fetched
 * asynchronously in initialize, and the rows are rebound through notifyDataSetChanged. Tapping a
 * row builds a MixPlayContext from the mix's enabled track ids and posts it on EventBus; some
 * explicit tracks go through an adult verification dialog first. refreshTracks replaces both
 * collections and reruns initialize, onMove swaps list entries one step at a time, and onDrop
 * renumbers positions to match the list order.
 */
package com.valrelor.beat.mix;

import android.content.Context;
import android.os.RemoteException;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.activities.musicinfo.TrackInfoActivity;
import com.valrelor.beat.adapters.DraggableRecyclerAdapter;
import com.valrelor.beat.api.model.Mix;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.dialogs.action.TrackActionSheet;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.contents.MixTrackContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.MixResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.services.impl.context.MixPlayContext;
import com.valrelor.beat.utils.ScreenUtil;
import com.valrelor.beat.widgets.AdultVerifyDialog;
import com.valrelor.beat.widgets.ReviewDialogFragment;
import com.valrelor.beat.widgets.tracks.TrackItemView;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MixTrackListAdapter extends DraggableRecyclerAdapter<RecyclerView.ViewHolder> {
    BeatActivity activity;
    MixContent mix;
    /**
     * Told when a play is attempted and when verification is canceled; it may be null, so every
     * use checks it first.
     */
    OnTryToPlayTrackCallback tryToPlayTrackCallback;
    /**
     * Rows in display order, whose keys match track ids in tracks; refreshTracks replaces the list
     * and onMove reorders it in place.
     */
    List<MixTrackContent> mixTracks;
    /**
     * Track data keyed by track id; the fetch in initialize writes into this same map, so entries
     * can appear after the first bind.
     */
    Map<String, TrackContent> tracks;
    /**
     * Set only in the constructor; it turns on the footer row, the long-press drag and the extra
     * option code.
     */
    private boolean editable;
    private UserContent currentUser;
    /**
     * Option codes handed to TrackActionSheet; initialize rebuilds the array from scratch, so
     * repeated refreshes do not stack extra entries.
     */
    int[] trackOptions;

    private final TrackItemView.OnClickTrackListener onClickTrackListener = new TrackItemView.OnClickTrackListener() {
        @Override
        public void onClick(TrackItemView v, final TrackContent track) {
            // Set before either branch, so it stays set even when the verification dialog is
            // canceled.
            BeatApp.isMusicExplicitPlay = true;
            // Explicit tracks without local audio need adult verification before playing
            if (!BeatPreference.isGlobalVersion() && track.isParentalAdvisory() && !track.hasLocalAudio() && UserService.needVerification()) {
                AdultVerifyDialog dialog = new AdultVerifyDialog() {
                    @Override
                    public void onSuccess() {
                        if (tryToPlayTrackCallback != null) {
                            tryToPlayTrackCallback.playTried(track.getId());
                        }
                        BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceAdapter() {
                            @Override
                            public void onConnectedExpress(IBeatPlayerService service) throws RemoteException {
                                String currentTrackId = track.getId();
                                // Track ids of the mix with disabled tracks left out; a null
                                // result means nothing is posted.
                                List<String> trackIds = MixTrackContent.newListByTrackIdExceptDisabledTrack(mixTracks, tracks);
                                if (null != trackIds) {
                                    MixPlayContext context = new MixPlayContext(mix, trackIds, -1);

                                    // Without shuffle, playback starts at the tapped track's index
                                    // in the filtered list; if that track was filtered out,
                                    // indexOf gives -1 and the tap plays nothing.
                                    if (!Mix.isPlayShuffleEnabled(mix.getId())) {
                                        int offset = trackIds.indexOf(currentTrackId);
                                        if (offset == -1) {
                                            return;
                                        }
                                        context.setStartsWith(offset);
                                        context.setShuffle(false, true);
                                    } else {
                                        // With shuffle the start is chosen by id rather than by
                                        // index, so no -1 check happens on this path.
                                        context.setStartsWithTrackId(currentTrackId);
                                        context.setShuffle(true, true);
                                    }
                                    EventBus.getDefault().post(new Events.RequestPlayEvent(context));
                                }
                            }
                        });
                    }
                    
                    @Override
                    public void onCancel() {
                        if (tryToPlayTrackCallback != null) {
                            tryToPlayTrackCallback.playCanceled(track.getId());
                        }
                    }
                };
                dialog.showDialog(activity);
            } else {
                if (tryToPlayTrackCallback != null) {
                    tryToPlayTrackCallback.playTried(track.getId());
                }
                // A row that is already playing sends a control event to the player instead of
                // building a new play context.
                if (v.playing) {
                    EventBus.getDefault().post(new Events.PlayerControlEvent(0));
                } else {
                    // Builds the same context as the verified path above, so a change to one
                    // should be made to both.
                    BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceAdapter() {
                        @Override
                        public void onConnectedExpress(IBeatPlayerService service) throws RemoteException {
                            String currentTrackId = track.getId();
                            List<String> trackIds = MixTrackContent.newListByTrackIdExceptDisabledTrack(mixTracks, tracks);
                            if (null != trackIds) {
                                MixPlayContext context = new MixPlayContext(mix, trackIds, -1);

                                if (!Mix.isPlayShuffleEnabled(mix.getId())) {
                                    int offset = trackIds.indexOf(currentTrackId);
                                    if (offset == -1) {
                                        return;
                                    }
                                    context.setStartsWith(offset);
                                    context.setShuffle(false, true);
                                } else {
                                    context.setStartsWithTrackId(currentTrackId);
                                    context.setShuffle(true, true);
                                }
                                EventBus.getDefault().post(new Events.RequestPlayEvent(context));
                            }
                        }
                    });
                }
            }
        }
    };

    private final TrackItemView.OnClickTrackListener onStarButtonClickListener = new TrackItemView.OnClickTrackListener() {
        @Override
        public void onClick(TrackItemView v, TrackContent track) {
            String trackId = track.getId();
            // The result handler ignores both success and error, so the row is not updated from
            // here.
            TrackResolver.create(activity).toggleStarTrack(trackId, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                @Override
                public void onSuccess(Object items) {
                }

                @Override
                public void onError(Throwable e) {
                }
            });
        }
    };

    private final TrackItemView.OnClickTrackListener onReviewButtonClickListener = new TrackItemView.OnClickTrackListener() {
        @Override
        public void onClick(TrackItemView v, TrackContent track) {
            String trackId = track.getId();
            ReviewDialogFragment.createDialog(activity, trackId);
        }
    };

    private final TrackItemView.OnClickTrackListener onAddToMixButtonClickListener = new TrackItemView.OnClickTrackListener() {
        @Override
        public void onClick(TrackItemView v, TrackContent track) {
            SaveToMixDialogFragment.createDialog(activity.getSupportFragmentManager(), track.getId());
        }
    };

    private final TrackItemView.OnClickTrackListener onTrackInfoButtonClickListener = new TrackItemView.OnClickTrackListener() {
        @Override
        public void onClick(TrackItemView v, final TrackContent track) {
            TrackInfoActivity.Companion.start(activity, track.getId());
        }
    };

    private final TrackItemView.OnClickTrackListener onShowOptionMenuListener = new TrackItemView.OnClickTrackListener() {
        @Override
        public void onClick(TrackItemView view, final TrackContent track) {
            final String trackId = track.getId();
            MixTrackContent mixTrack = null;
            // Linear search for the mix entry whose key equals the tapped track id; if none
            // matches, no action sheet appears.
            for (MixTrackContent t : mixTracks) {
                if (t.getKey().equals(trackId)) {
                    mixTrack = t;
                    break;
                }
            }
            if (mixTrack != null) {
                // Passes the view's own track field, not the listener's track argument.
                TrackActionSheet.Companion.show(activity, view.track, mixTrack, mix, trackOptions);
            }
        }
    };

    public interface OnTryToPlayTrackCallback {
        void playTried(String trackId);

        void playCanceled(String trackId);
    }

    /**
     * Keeps the given list and map as references, not copies, so the fetch in initialize also
     * writes into the caller's map.
     */
    public MixTrackListAdapter(BeatActivity activity, MixContent mix, List<MixTrackContent> mixTracks, Map<String, TrackContent> tracks, UserContent currentUser, OnTryToPlayTrackCallback callback) {
        this.activity = activity;
        this.tryToPlayTrackCallback = callback;

        // Assertions only run when enabled, and mix is dereferenced right after, so a null mix
        // fails here either way.
        assert mix != null && currentUser != null;
        this.mix = mix;
        this.mixTracks = mixTracks;
        this.tracks = tracks;
        this.currentUser = currentUser;

        // A mix without an id counts as editable, so the footer and dragging are on for it.
        this.editable = (mix.getId() == null) || mix.isEditable();

        initialize();
    }

    /**
     * Builds trackOptions from the mix and the current user, then fetches the mix's tracks when
     * the mix has an id. refreshTracks calls it again, which rebuilds the options and starts
     * another fetch.
     */
    private void initialize() {
        // Voice caption options are only offered to the creator of an editable mix
        boolean trackCaption = !editable || mix.getCreatedBy() == null || !mix.getCreatedBy().equals(currentUser.getUserId());
        if (trackCaption) {
            trackOptions = new int[]{10, 20, 30, 40, 90};
        } else {
            trackOptions = new int[]{10, 20, 30, 40, 50, 51, 90};
        }

        // Appends 70 to either list. An editable mix seen by its creator ends with eight codes
        // (10, 20, 30, 40, 50, 51, 90, 70). An editable mix of another user ends with six, and a
        // non-editable mix keeps the five-code list.
        if (editable) {
            this.trackOptions = Arrays.copyOf(this.trackOptions, this.trackOptions.length + 1);
            this.trackOptions[this.trackOptions.length - 1] = 70;
        }

        // Only saved mixes are fetched; the callback merges the results into tracks and redraws
        // every row so hidden rows can bind.
        if (mix.getId() != null) {
            TrackResolver.create(activity).getTracksByMixId(mix.getId(), new BaseResolver.AlbumListWithTotalCountResultHandler() {
                @Override
                public void onSuccess(Object items) {
                    // The handler delivers an untyped Object, so it is cast to a list of
                    // TrackContent here.
                    for (TrackContent track : (List<TrackContent>) items) {
                        tracks.put(track.getId(), track);
                    }
                    notifyDataSetChanged();
                }

                @Override
                public void onError(Throwable e) {
                    Log.e("ListViewAdapter", "Error on TrackResolver#getTracksByMixId()", e);
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        // View types come from getItemViewType: 0 gives a track row and 1 the footer; any other
        // value leaves vh null.
        switch (viewType) {
            case 0:
                vh = new MixTrackItemViewHolder(new TrackItemView(activity));
                break;
            case 1:
                // The footer is built in code: a full-width, centered container holding one padded
                // text button with a leading plus icon.
                Context context = parent.getContext();

                int lrPadding = ScreenUtil.toPx(20);
                int tbPadding = ScreenUtil.toPx(8);

                RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                LinearLayout containerLayout = new LinearLayout(context);
                containerLayout.setLayoutParams(lp);
                containerLayout.setGravity(Gravity.CENTER);
                containerLayout.setPadding(0, tbPadding, 0, tbPadding);

                TextView textView = new TextView(context);
                textView.setText(R.string.add_tracks_second);

                textView.setCompoundDrawablePadding(ScreenUtil.toPx(6));
                textView.setTextColor(context.getResources().getColor(R.color.beat_orange));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_plus_y, 0, 0, 0);
                textView.setBackgroundResource(R.drawable.unfollow_button);
                textView.setPadding(lrPadding, tbPadding, lrPadding, tbPadding);

                containerLayout.addView(textView);
                vh = new MixFooterItemViewHolder(containerLayout);
                break;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MixTrackItemViewHolder) {
            final MixTrackItemViewHolder viewHolder = (MixTrackItemViewHolder) holder;
            TrackItemView trackItemView = viewHolder.trackItemView;

            // Indexes mixTracks directly; this holds because getItemViewType sends only positions
            // below its size to track holders.
            String key = mixTracks.get(position).getKey();
            TrackContent track = tracks.get(key);
            // A row whose track is not loaded yet is hidden until it can be bound. It is bound
            // once the fetch in initialize calls notifyDataSetChanged.
            trackItemView.setVisibility(track != null ? View.VISIBLE : View.INVISIBLE);
            if (track != null) {
                trackItemView.setTrack(track);
                trackItemView.setOnClickTrackListener(onClickTrackListener);
                trackItemView.setOnPlayingStarButtonClickListener(onStarButtonClickListener);
                trackItemView.setOnPlayingReviewButtonClickListener(onReviewButtonClickListener);
                trackItemView.setOnPlayingAddToMixButtonClickListener(onAddToMixButtonClickListener);
                trackItemView.setOnPlayingTrackInfoButtonClickListener(onTrackInfoButtonClickListener);
                trackItemView.setOnShowOptionMenuListener(onShowOptionMenuListener);
            }

            // Long press starts a drag through the listener inherited from
            // DraggableRecyclerAdapter; returning false leaves the long click unconsumed.
            if (editable) {
                viewHolder.trackItemView.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        MixTrackListAdapter.this.listener.onStartDrag(viewHolder);
                        return false;
                    }
                });
            }

        } else if (holder instanceof MixFooterItemViewHolder) {
            MixFooterItemViewHolder viewHolder = (MixFooterItemViewHolder) holder;
            // Tapping the footer opens TrackAddActivity for this mix.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackAddActivity.startForMix(activity, mix);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // For example, three mix tracks in an editable mix give four items, and position 3 becomes
        // the footer; a null list counts as zero tracks.
        int trackCount = mixTracks == null ? 0 : mixTracks.size();
        return trackCount + (editable ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // A position equal to the list size is the footer, and it only exists when editable adds
        // the extra item.
        return position < mixTracks.size() ? 0 : 1;
    }

    final class MixTrackItemViewHolder extends RecyclerView.ViewHolder {

        TrackItemView trackItemView;

        public MixTrackItemViewHolder(View v) {
            super(v);
            trackItemView = (TrackItemView) v;
        }
    }

    final class MixFooterItemViewHolder extends RecyclerView.ViewHolder {

        public MixFooterItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Reloads the mix entries and tracks together, swaps in both collections, reruns initialize
     * and redraws the whole list; errors are only logged and leave the current data in place.
     */
    public final void refreshTracks() {
        MixResolver.create(activity).getMixTracksAndTracks(mix, new BaseResolver.MixTrackListAndTracksMapResultHandler() {
            @Override
            public final void onSuccess(List<MixTrackContent> mixTrackContents, Map<String, TrackContent> trackContents) {
                mixTracks = mixTrackContents;
                tracks = trackContents;
                initialize();
                notifyDataSetChanged();
            }

            @Override
            public final void onError(Throwable e) {
                Log.e("ListViewAdapter", "Error on MixResolver.getMixTracksAndTracks()", e);
            }
        });
    }

    @Override
    public final boolean onMove(RecyclerView.ViewHolder fromViewHolder, RecyclerView.ViewHolder toViewHolder) {
        // Adapter positions of the dragged row and the row it is over.
        final int fromPosition = fromViewHolder.getAdapterPosition();
        final int toPosition = toViewHolder.getAdapterPosition();
        boolean isMoved = false;
        // Only track rows are valid targets, so a drag onto the footer is rejected and reported as
        // not moved.
        if (toViewHolder instanceof MixTrackItemViewHolder && editable) {
            // Moves one slot toward the target on each call: a drag from 2 over 5 swaps entries 2
            // and 3 and reports a move from 2 to 3.
            int targetPosition = fromPosition < toPosition ? fromPosition + 1 : fromPosition - 1;
            Collections.swap(mixTracks, fromPosition, targetPosition);
            notifyItemMoved(fromPosition, targetPosition);
            isMoved = true;
        }
        return isMoved;
    }

    @Override
    public final void onDrop(RecyclerView.ViewHolder viewHolder) {
        // Rewrites each entry's position to its list index after a drag, touching only entries
        // whose stored position differs; for example, swapping the first two entries renumbers
        // both.
        if (mixTracks.size() != 0) {
            for (int i = 0; i < mixTracks.size(); i++) {
                MixTrackContent mixTrack = mixTracks.get(i);
                if (mixTrack.getPosition() != i) {
                    mixTrack.setPosition(i);
                }
            }
        }
        // Called after renumbering, so the base drop handling sees positions that match the list
        // order.
        super.onDrop(viewHolder);
    }
}
