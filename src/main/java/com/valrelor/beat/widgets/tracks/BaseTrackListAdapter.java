/*
 * Backs a list of tracks with reusable row views and layers a multi-select mode on top, whose
 * selection drives an optional floating action bar. Each row tap goes through onClickTrack: while
 * any track is selected it toggles that track's selection, and otherwise it starts playback. Only
 * when nothing is selected does playback apply the adult check, then playTrack, then the
 * subclass's playTracks. The bar's buttons act on the shared selectedTracks list: save to mix,
 * buy, star, or delete local files after confirmation. Row star buttons call the track resolver
 * and write the returned track back into the tracks list in place.
 */
package com.valrelor.beat.widgets.tracks;

import com.valrelor.beat.rights.TrackBuyHelper;

import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.activities.musicinfo.TrackInfoActivity;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.mix.SaveToMixDialogFragment;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.utils.BeatUtil;
import com.valrelor.beat.widgets.AdultVerifyDialog;
import com.valrelor.beat.widgets.BeatAlertDialog;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.valrelor.beat.widgets.ReviewDialogFragment;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseTrackListAdapter extends BaseAdapter {
    /**
     * Required; the constructor throws if it is null, and it supplies the fragment manager,
     * strings and resolvers.
     */
    public BeatActivity context;
    /**
     * May be null, in which case the adapter reports zero rows.
     */
    public List<TrackContent> tracks;
    /**
     * Optional; every use is null-checked, so the adapter works without a selection bar.
     */
    private TrackListActionBar trackListActionBar;
    /**
     * Tracks in the order the user checked them; rows compare against it with contains, so
     * membership relies on TrackContent equality.
     */
    private List<TrackContent> selectedTracks;

    /**
     * Handed unchanged to each row's option menu in onClickOption.
     */
    private final int[] trackOptions;
    /**
     * Bit flags; bit 0 (value 1) turns on the album title in every row.
     */
    private int options;
    /**
     * Passed to each newly created TrackItemView.
     */
    private int trackItemViewStyle;

    /**
     * Given to every row as the text to highlight in its title; setting it has no effect until the
     * rows are rebound.
     */
    public String highlightedTitleText;

    /**
     * The close button leaves selection mode: it hides the bar without animation and clears the
     * selection. It refreshes the list only if something was selected, so the rows drop their
     * check marks.
     */
    private View.OnClickListener onClickCloseListener = new View.OnClickListener() {
        @Override public final void onClick(View v) {
            if (trackListActionBar != null) {
                trackListActionBar.hide(TrackListActionBar.HideAnim.None);

                if (selectedTracks.size() > 0) {
                    selectedTracks.clear();
                    trackListActionBar.setCount(0);
                    notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * One listener serves every bar button and branches on the clicked view's id; it does nothing
     * when the selection is empty.
     */
    private View.OnClickListener onClickActionListener = new View.OnClickListener() {
        @Override public final void onClick(View v) {
            if (!selectedTracks.isEmpty()) {
                ArrayList<String> trackIds = new ArrayList<String>();
                for (TrackContent t : selectedTracks) {
                    trackIds.add(t.getId());
                }
                switch (v.getId()) {
                case R.id.btn_track_save_to_mix:
                    // matchAndDo hands its own list of tracks to the action, so the ids are
                    // rebuilt from that list rather than from the selection.
                    BeatUtil.matchAndDo(selectedTracks, new BeatUtil.MatchAction() {
                        @Override public final void action(List<TrackContent> tracks) {
                            ArrayList<String> trackIds = new ArrayList<String>();
                            for (TrackContent t : tracks) {
                                trackIds.add(t.getId());
                            }

                            try {
                                SaveToMixDialogFragment.createDialog(context.getSupportFragmentManager(), trackIds, null);
                            } catch (ClassCastException e) {
                            }
                        }
                    });
                    break;
                case R.id.btn_track_buy:
                    BeatUtil.matchAndDo(selectedTracks, new BeatUtil.MatchAction() {
                        @Override public final void action(List<TrackContent> tracks) {
                            ArrayList<String> trackIds = new ArrayList<String>();
                            for (TrackContent t : tracks) {
                                trackIds.add(t.getId());
                            }
                            // If the list given to the action has no ids, buying is refused with a
                            // cart-empty error instead of an empty order.
                            if (trackIds.isEmpty()) {
                                BeatToastDialog.showError(R.string.order_cart_empty);
                            } else {
                                TrackBuyHelper.buyTrack(context, trackIds);
                            }
                        }
                    });
                    break;
                case R.id.btn_track_delete:
                    deleteLocalTracks(selectedTracks);
                    break;
                case R.id.btn_track_star:
                    BeatUtil.matchAndDo(selectedTracks, new BeatUtil.MatchAction() {
                        @Override public final void action(List<TrackContent> tracks) {
                            // On success the resolver returns a list of tracks, and its size is
                            // the count shown in the completion toast.
                            TrackResolver.i(context).starTracks(tracks, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                                @Override public final void onSuccess(Object data) {
                                    List<TrackContent> tracks = (List<TrackContent>) data;
                                    BeatToastDialog.showToast(context.getString(R.string.num_asterisk_complete, tracks.size()));
                                }

                                @Override public final void onError(Throwable error) {
                                    BeatToastDialog.showError(context.getString(R.string.star_tracks_failure));
                                }
                            });
                        }
                    });
                    break;
                }
            }
        }
    };

    /**
     * The bar starts hidden (GONE) and gets the close, star, buy and add-to-mix listeners. The
     * final updateActionBar call sees an empty selection, so it hides the bar again with no
     * animation.
     */
    public BaseTrackListAdapter(BeatActivity context, List<TrackContent> tracks, TrackListActionBar trackListActionBar, int[] trackOptions, int option, int trackItemViewStyle) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        this.context = context;
        this.tracks = tracks;
        this.selectedTracks = new ArrayList<TrackContent>();
        this.trackOptions = trackOptions;
        this.options = option;
        this.trackItemViewStyle = trackItemViewStyle;

        this.trackListActionBar = trackListActionBar;
        if (this.trackListActionBar != null) {
            trackListActionBar.setVisibility(View.GONE);
            trackListActionBar.setOnClickCloseListener(onClickCloseListener);
            trackListActionBar.setOnClickStarListener(onClickActionListener);

            trackListActionBar.setOnClickBuyListener(onClickActionListener);
            trackListActionBar.setOnClickAddToMixListener(onClickActionListener);
        }
        updateActionBar();
    }

    @Override public int getCount() {
        // A null track list counts as empty rather than failing.
        return (tracks == null) ? 0 : tracks.size();
    }

    @Override public final TrackContent getItem(int position) {
        return (tracks == null) ? null : tracks.get(position);
    }

    @Override public final long getItemId(int position) {
        // The id is just the row position, so it does not stay with a track when the list changes.
        return position;
    }

    @Override public final TrackItemView getView(final int position, View convertView, ViewGroup parent) {
        TrackItemView itemView;
        // A recycled view is reused only if it is a TrackItemView; any other view type is replaced
        // by a new row.
        if (convertView == null || false == (convertView instanceof TrackItemView)) {
            itemView = new TrackItemView(context, trackItemViewStyle);
        } else {
            itemView = (TrackItemView) convertView;
        }
        itemView.setTag(position);
        TrackContent track = getItem(position);
        // Example: options 3 (binary 11) shows album titles, and options 2 does not.
        itemView.setShowAlbumTitle((options & 1) == 1);
        itemView.setDiscVisible(false);
        String highlightedTitle = highlightedTitleText;
        String albumArtistName = "";
        // Every row gets the first track's artist as the album artist, or an empty string when the
        // list is empty or that name is null.
        if (tracks != null && tracks.size() > 0) {
            albumArtistName = tracks.get(0).getArtistName();
            if (albumArtistName == null) {
                albumArtistName = "";
            }
        }
        itemView.setAlbumArtistName(albumArtistName);
        itemView.setTrack(track, highlightedTitle);
        // Rows are recycled, so the checked state must be set on every bind, or a reused view
        // would keep the previous track's check mark.
        itemView.setChecked(selectedTracks.contains(track));

        itemView.setOnClickTrackListener(new TrackItemView.OnClickTrackListener() {
            @Override public final void onClick(TrackItemView view, TrackContent track) {
                // The listeners capture the final position of this bind, and they are rebuilt on
                // each bind, so a reused view always reports its current row.
                onClickTrack(position, view, track);
            }
        });

        itemView.setOnShowOptionMenuListener(new TrackItemView.OnClickTrackListener(){
            @Override public final void onClick(TrackItemView view, TrackContent track) {
                onClickOption(view, track);
            }
        });

        itemView.setCheckedChangeListener(new TrackItemView.OnStateChangeListener(){
            // Checkbox changes go straight to checkItem or uncheckItem and pass the row view, so
            // that row can update itself.
            @Override public final void onStateChange(TrackItemView view, TrackContent track, boolean checked) {
                if (checked) {
                    checkItem(track, view);
                } else {
                    uncheckItem(track, view);
                }
            }
        });

        itemView.setOnPlayingStarButtonClickListener(new TrackItemView.OnClickTrackListener() {
            @Override
            public final void onClick(TrackItemView view, TrackContent track) {
                onClickStar(view, track);
            }
        });


        itemView.setOnPlayingAddToMixButtonClickListener(new TrackItemView.OnClickTrackListener() {
            @Override
            public final void onClick(TrackItemView view, TrackContent track) {
                SaveToMixDialogFragment.createDialog(context.getSupportFragmentManager(), track);
            }
        });

        itemView.setOnPlayingReviewButtonClickListener(new TrackItemView.OnClickTrackListener() {
            @Override
            public final void onClick(TrackItemView view, TrackContent track) {
                ReviewDialogFragment.createDialog(context, track);
            }
        });

        itemView.setOnPlayingTrackInfoButtonClickListener(new TrackItemView.OnClickTrackListener() {
            @Override
            public final void onClick(TrackItemView view, TrackContent track) {
                // The info screen is opened with only the track id.
                TrackInfoActivity.Companion.start(context, track.getId());
            }
        });

        return itemView;
    }

    /**
     * Empties the selection and, through updateActionBar, hides the bar. It then refreshes every
     * row so no check marks remain; deleteLocalTracks calls it after a successful delete.
     */
    public final void clearCheck() {
        selectedTracks.clear();
        if (trackListActionBar != null) {
            trackListActionBar.setCount(0);
            updateActionBar();
        }
        notifyDataSetChanged();
    }

    /**
     * Appends the track without checking for duplicates, then syncs the bar count and visibility.
     * With one item selected the bar fades in, and the list refreshes so other rows reflect the
     * selection.
     */
    void checkItem(TrackContent track, TrackItemView view) {
        selectedTracks.add(track);
        if (trackListActionBar != null) {
            trackListActionBar.setCount(selectedTracks.size());
            updateActionBar();
        }
        notifyDataSetChanged();
        if (view == null) {
            notifyDataSetChanged();
        } else {
            view.setChecked(true);
        }
    }

    void uncheckItem(TrackContent track, TrackItemView view) {
        // List.remove takes out only the first equal entry.
        selectedTracks.remove(track);
        if (trackListActionBar != null) {
            trackListActionBar.setCount(selectedTracks.size());
            updateActionBar();
        }
        // With no row view the whole list is refreshed; otherwise only that row's check mark
        // changes, which avoids rebinding every row.
        if (view == null) {
            notifyDataSetChanged();
        } else {
            view.setChecked(false);
        }
    }

    /**
     * Keeps the bar in step with the selection size: it shows the bar once the count goes above
     * zero and hides it at zero. showAnim is fixed to FadeIn, so only that branch runs here.
     */
    private void updateActionBar() {
        if (trackListActionBar != null) {
            int count = selectedTracks.size();
            trackListActionBar.setCount(count);
            if (count > 0) {
                // Show the action bar with a fade-in animation if it is not visible yet
                TrackListActionBar actionBar = trackListActionBar;
                int showAnim = TrackListActionBar.ShowAnim.FadeIn;
                // Animating happens only on the hidden-to-shown change; later checks just update
                // the count.
                if (!actionBar.isShown()) {
                    actionBar.setVisibility(View.VISIBLE);
                    switch (showAnim) {
                    case TrackListActionBar.ShowAnim.None:
                        break;
                    case TrackListActionBar.ShowAnim.SlideDown:
                        // Each animation is loaded once, cached on the bar and reused, with a 100
                        // ms duration.
                        if (actionBar.slideDown == null) {
                            actionBar.slideDown = AnimationUtils.loadAnimation(actionBar.getContext(), R.anim.slide_down);
                            actionBar.slideDown.setDuration(100L);
                            actionBar.slideDown.setAnimationListener(new Animation.AnimationListener() {
                                @Override public void onAnimationStart(Animation animation) {
                                }

                                @Override public void onAnimationEnd(Animation animation) {
                                }

                                @Override public void onAnimationRepeat(Animation animation) {
                                }
                            });
                        }
                        actionBar.startAnimation(actionBar.slideDown);
                        break;
                    case TrackListActionBar.ShowAnim.FadeIn:
                        if (actionBar.fadeIn == null) {
                            actionBar.fadeIn = AnimationUtils.loadAnimation(actionBar.getContext(), R.anim.fade_in);
                            actionBar.fadeIn.setDuration(100L);
                            actionBar.fadeIn.setAnimationListener(new Animation.AnimationListener() {
                                @Override public void onAnimationStart(Animation animation) {
                                }

                                @Override public void onAnimationEnd(Animation animation) {
                                }

                                @Override public void onAnimationRepeat(Animation animation) {
                                }
                            });
                        }
                        actionBar.startAnimation(actionBar.fadeIn);
                        break;
                    default:
                        // An unknown animation kind is logged, and the bar stays visible without
                        // animating.
                        Log.w("TrackListActionBar",
                                "\uc9c0\uc6d0\ud558\uc9c0 \uc54a\ub294 \uc560\ub2c8\uba54\uc774\uc158\uc774\ub2e4. \uc560\ub2c8\uba54\uc774\uc158 \uc5c6\uc774 \ud45c\uc2dc\ud558\uaca0\ub2e4.");
                        break;
                    }
                }
            } else {
                // At zero selected the bar hides without animation.
                trackListActionBar.hide(TrackListActionBar.HideAnim.None);
            }
        }
    }

    /**
     * Only selected tracks that have local audio and a media id can be deleted. Example: 3
     * selected with 2 local files gives a prompt and deletion for 2. If none qualify, no dialog
     * appears and nothing happens.
     */
    private void deleteLocalTracks(final List<TrackContent> tracks)
    {
        final List<String> mediaIds = new ArrayList<String>();

        for (TrackContent track : tracks)
        {
            if (track.hasLocalAudio() && track.getMediaId() != null) {
                mediaIds.add(track.getMediaId());
            }
        }

        if (mediaIds.size() > 0)
        {
            BeatAlertDialog.Builder builder = new BeatAlertDialog.Builder(context);
            builder.setPositiveButton(R.string.local_confirm_delete_yes, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    // The dialog closes before the asynchronous delete starts, so it does not wait
                    // on the resolver.
                    dialog.dismiss();
                    TrackResolver.i(context).deleteLocalTracks(mediaIds, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                        @Override public final void onSuccess(Object data)
                        {
                            // The resolver reports success as a Boolean; only true clears the
                            // selection, and false leaves it as it was with no message.
                            boolean ok = (Boolean)data;

                            if (ok) {
                                clearCheck();
                            }
                        }

                        @Override public final void onError(Throwable error)
                        {
                            // The failure message includes the number of files that deletion was
                            // attempted on.
                            BeatToastDialog.showError(context.getString(R.string.local_confirm_delete_failed, mediaIds.size()));
                        }
                    });
                }
            });
            builder.setNeutralButton(R.string.local_confirm_delete_no, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

        	builder.setMessage(context.getString(R.string.local_confirm_delete_selected, mediaIds.size()));
        	builder.create().show();
        }
    }

    /**
     * Marks playback as user-started before anything else, even when the tap only toggles
     * selection.
     */
    protected final void onClickTrack(final int position, final TrackItemView itemView, TrackContent track) {
        BeatApp.isMusicExplicitPlay = true;
        // While any track is selected, a tap toggles that track's selection instead of playing it.
        if (selectedTracks.size() > 0) {
            if (selectedTracks.contains(track)) {
                uncheckItem(track, itemView);
            } else {
                checkItem(track, itemView);
            }
        } else {
            // The adult check runs only when all four hold: not the global version, no local copy,
            // the track is marked parental advisory, and the user still needs verification. Local
            // files skip it.
            if (!BeatPreference.isGlobalVersion() && track.hasLocalAudio() == false && track.isParentalAdvisory() && UserService.needVerification()) {
                new AdultVerifyDialog() {
                    @Override public final void onSuccess() {
                        // Playback starts only after verification succeeds; cancelling leaves
                        // everything as it was.
                        playTrack(itemView.playing, track, position);
                    }

                    @Override public final void onCancel() {
                        // do nothing
                    }
                }.showDialog(context);
            } else {
                playTrack(itemView.playing, track, position);
            }
        }
    }

    /**
     * If the row already shows this track playing, a player control event is posted instead of
     * restarting it. Otherwise the track must be available or stored locally; if so playTracks
     * runs with shuffle off, and if not an error toast is shown.
     */
    public final void playTrack(boolean playing, TrackContent track, int position) {
        if (playing) {
            EventBus.getDefault().post(new Events.PlayerControlEvent(0));
        } else if (track.isAvailable() || track.hasLocalAudio()) {
            playTracks(track, position, false);
        } else {
            BeatToastDialog.showError(R.string.playback_error_service_not_available);
        }
    }

    /**
     * Subclasses decide what queue to build from the tapped track and its position.
     */
    public abstract void playTracks(TrackContent track, int position, boolean shuffleOn);

    /**
     * Overridable; the default shows the row menu built from the trackOptions given to the
     * constructor.
     */
    public void onClickOption(TrackItemView view, TrackContent track) {
        view.showOptionMenu(context, trackOptions);
    }

    /**
     * Toggles the star on the server based on the track's current state. On success the returned
     * track replaces the first list entry whose id or media id matches. The id is tried first, and
     * the media id is the fallback for tracks without a server id.
     */
    public void onClickStar(TrackItemView view, final TrackContent track) {
        final BaseTrackListAdapter adapter = this;
        if (track.isStarred()) {
            TrackResolver.i(context).unstarTrack(track.getId(), new BaseResolver.AlbumListWithTotalCountResultHandler() {
                @Override public final void onSuccess(Object data) {
                    TrackContent unstarredTrack = (TrackContent) data;
                    int removedPosition = -1;
                    int size = adapter.tracks.size();
                    for (int i = 0; i < size; i++) {
                        TrackContent t = adapter.tracks.get(i);
                        if ((unstarredTrack.getId() != null && unstarredTrack.getId().equals(t.getId())) ||
                            (unstarredTrack.getMediaId() != null && unstarredTrack.getMediaId().equals(t.getMediaId()))) {
                            removedPosition = i;
                            break;
                        }
                    }

                    // If no entry matches, for example because the list changed while the request
                    // ran, the result is dropped.
                    if (removedPosition >= 0) {
                        // Only the backing list is updated; the new star state is shown the next
                        // time this row is bound.
                        adapter.tracks.set(removedPosition, unstarredTrack);
                    }

                }

                @Override public final void onError(Throwable e) {
                    Log.e("BaseListAdapter", "Error on MixResolver#unstarTrack()", e);
                }
            });
        } else {
            // Mirrors the unstar path, except here the list entry receives the starred copy.
            TrackResolver.i(context).starTrack(track.getId(),new BaseResolver.AlbumListWithTotalCountResultHandler() {
                @Override public final void onSuccess(Object data) {
                    TrackContent starredTrack = (TrackContent)data;
                    int updatedPosition = -1;
                    int size = adapter.tracks.size();
                    for (int i = 0; i < size; i++) {
                        TrackContent t = adapter.tracks.get(i);
                        if ((starredTrack.getId() != null && starredTrack.getId().equals(t.getId())) ||
                            (starredTrack.getMediaId() != null && starredTrack.getMediaId().equals(t.getMediaId()))) {
                            updatedPosition = i;
                            break;
                        }
                    }
                    if (updatedPosition >= 0) {
                        adapter.tracks.set(updatedPosition, starredTrack);
                    }

                }

                @Override public final void onError(Throwable error) {
                    Log.e("BaseListAdapter", "Error on MixResolver#starTrack()", error);
                }
            });
        }
    }
}
