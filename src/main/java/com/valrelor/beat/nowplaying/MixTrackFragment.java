/*
 * Shows the now-playing screen for a mix: a pager of the mix's tracks, the current track's name
 * and artist, an album-art background and shuffle, repeat and voice-caption buttons, all kept in
 * step with the player service. On view creation, checkMixPlaying reads the service's play
 * context. If it is a mix, the current playable is requested and updateMix loads the mix tracks
 * and a track map, builds and reorders the pager adapter, sets the toolbar title and moves the
 * pager to the playing track. User swipes queue MixHandler messages that make the service skip,
 * and the onEventMainThread handlers either re-run updateMix or only re-select the current track.
 * The fields mix, mixTracks, tracks, pagerAdapter and mixPlayContext are shared state written by
 * these asynchronous callbacks.
 */
package com.valrelor.beat.nowplaying;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.musicinfo.MixInfoActivity;
import com.valrelor.beat.activities.musicinfo.TrackInfoActivity;
import com.valrelor.beat.adapters.MixPagerAdapter;
import com.valrelor.beat.api.model.Mix;
import com.valrelor.beat.commons.RepeatMode;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.helpers.PlayerServiceHelper;
import com.valrelor.beat.helpers.ViewSizeHelper;
import com.valrelor.beat.mix.MixTrackView;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.contents.MixTrackContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.MixResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.services.IBeatPlayContext;
import com.valrelor.beat.services.IBeatPlayable;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.services.impl.context.MixPlayContext;
import com.valrelor.beat.widgets.MarqueeTextView;
import com.valrelor.beat.widgets.TouchableRelativeLayout;
import com.valrelor.beat.widgets.TrackPlayController;
import com.valrelor.beat.widgets.TrackProgressBar;
import com.valrelor.beat.widgets.radio.TrackStreamPager;
import com.valrelor.beat.widgets.toolbar.NowPlayingToolbar;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public final class MixTrackFragment extends NowPlayingFragment {

    private TouchableRelativeLayout contentLayout;
    /**
     * Set by checkMixPlaying and by play-state events; it is null whenever the service's context
     * is not a MixPlayContext, so uses of it outside onCreateView assume a mix is playing.
     */
    MixPlayContext mixPlayContext;
    /**
     * Taken from the play context or from a MixChangedEvent; updateMix, updateControlButtons and
     * the setters dereference it without a null check.
     */
    MixContent mix;
    MixPagerAdapter pagerAdapter;
    /**
     * After reorderMixTrackList this list is in the play context's playable order, so pager
     * position i shows mixTracks.get(i).
     */
    List<MixTrackContent> mixTracks;
    /**
     * Keyed by mix track key; the same keys are compared with player track ids, so a key doubles
     * as a track id.
     */
    Map<String, TrackContent> tracks;
    private LinearLayout trackInfoContainer;
    LinearLayout playingAlbumLayout;
    private TrackPlayController playController;
    private ImageView mixBackground;
    private MarqueeTextView txtTrack;
    private TextView txtArtist;
    private View txtArtistArrow;
    /**
     * Resolves a playable's track id to its album art and applies it as the background; a missing
     * playable, id, track or art URL ends in setMixBackground(null), which keeps the current
     * image.
     */
    private CompleteCallback<IBeatPlayable> backgroundUpdateCallback;

    @Override
    public final void onPause() {
        super.onPause();
        // The arrow stays hidden until setCurrentTrackInfo shows it again for a non-empty artist
        // name.
        if (txtArtistArrow != null) {
            txtArtistArrow.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public final IBeatPlayContext getPlayContext() {
        return mixPlayContext;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mix_track, container, false);

        contentLayout = (TouchableRelativeLayout) v.findViewById(R.id.fragment_wrapper);

        toolbar = (NowPlayingToolbar) v.findViewById(R.id.title_toolbar_now_playing);
        trackInfoContainer = (LinearLayout) contentLayout.findViewById(R.id.track_info_container);
        txtTrack = (MarqueeTextView) contentLayout.findViewById(R.id.txt_track_name);
        txtArtist = (TextView) contentLayout.findViewById(R.id.txt_artist_name);
        txtArtistArrow = contentLayout.findViewById(R.id.artist_arrow);
        playingAlbumLayout = (LinearLayout) contentLayout.findViewById(R.id.playing_album_layout);
        trackViewPager = (TrackStreamPager) contentLayout.findViewById(R.id.pager_albums);
        pagerTrackProgressBar = (TrackProgressBar) contentLayout.findViewById(R.id.pager_track_progress_bar);
        playController = (TrackPlayController) contentLayout.findViewById(R.id.fragment_mix_track_play_controller);
        mixBackground = (ImageView) contentLayout.findViewById(R.id.background_mix_playing);
        backgroundUpdateCallback = new CompleteCallback<IBeatPlayable>() {
            @Override
            protected void onSuccess(IBeatPlayable playable) {
                // An empty track id is handled like a missing playable, without asking the
                // resolver.
                if (playable != null && !TextUtils.isEmpty(playable.getTrackId())) {
                    TrackResolver.i(BeatApp.getInstance())
                            .getTrackById(playable.getTrackId(), new BaseResolver.AlbumListWithTotalCountResultHandler() {
                                @Override
                                public void onSuccess(Object trackContent) {
                                    setMixBackground((trackContent == null || TextUtils.isEmpty(((TrackContent) trackContent).getAlbumArtUrl()))
                                            ? null : ((TrackContent) trackContent).getAlbumArtUrl());
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    setMixBackground(null);
                                }
                            });
                } else {
                    setMixBackground(null);
                }
            }

            @Override
            protected void onError(Throwable throwable) {
                setMixBackground(null);
            }
        };

        txtTrack.setMarquee(true);

        // Besides returning whether a mix is playing, this sets mixPlayContext, which the
        // controller set-up and the getCurrentPlayable call below read. finish() does not end this
        // method, so the code after it still runs and checks mixPlayContext for null.
        if (!checkMixPlaying()) {
            getActivity().finish();
        }

        // The progress bar and play controller get the same width value from ViewSizeHelper under
        // this key.
        int size = ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_TRACK_ITEM_SIZE");

        LinearLayout.LayoutParams progressBarParams = (LinearLayout.LayoutParams) pagerTrackProgressBar.getLayoutParams();
        progressBarParams.width = size;
        pagerTrackProgressBar.setLayoutParams(progressBarParams);

        RelativeLayout.LayoutParams playControllerParams = (RelativeLayout.LayoutParams) playController.getLayoutParams();
        playControllerParams.width = size;
        playController.setLayoutParams(playControllerParams);


        playController.setViewByPlayContext(mixPlayContext, false);

        if (mixPlayContext != null) {
            // mix is assigned only when this callback runs, so updateMix works with whatever mix
            // the context holds at that moment; errors leave the screen without the pager layout
            // being filled.
            mixPlayContext.getCurrentPlayable(new IBeatPlayContext.PlayableResultCallback() {
                @Override
                public void onResult(IBeatPlayable result) {
                    mix = mixPlayContext.mix;

                    playingAlbumLayout.setVisibility(View.VISIBLE);
                    updateMix(result);
                }

                @Override
                public void onError(Throwable e) {
                    // ignore
                }
            });
        }

        initToolbar();
        initStreamPager();
        // isTouched marks a page change begun by a real user drag; programmatic setCurrentItem
        // calls and fake drags leave it false, so only user swipes make the player skip tracks.
        trackViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            private boolean isTouched = false;
            private MixHandler mixHandler = new MixHandler(trackViewPager);

            public void onPageSelected(final int position) {
                if (mixPlayContext != null) {
                    // Any page selection while a mix context exists turns single-track repeat off,
                    // both in the UI state stored per mix and in the service.
                    BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {
                        @Override
                        public void onConnected(IBeatPlayerService playerService) {
                            try {
                                if (RepeatMode.SINGLE.code == playerService.getRepeat()) {
                                    setRepeatMode(RepeatMode.NONE);
                                    playerService.setRepeat(RepeatMode.NONE.code);
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // Pages are looked up by a tag equal to their adapter position; if the page
                    // view is not found, nothing else happens for this selection.
                    View activeView = trackViewPager.findViewWithTag(position);
                    MixTrackView trackView = activeView == null ? null : (MixTrackView) activeView.findViewById(R.id.mix_track_view);
                    if (trackView != null) {
                        // Direction comes from the adapter's last position: moving from 3 to 2
                        // gives isScrollLeft true and a BACKWARD message, moving from 3 to 4 gives
                        // FORWARD. lastPosition is updated before the touch check, so programmatic
                        // moves also reset the reference point.
                        boolean isScrollLeft = position < pagerAdapter.lastPosition;
                        pagerAdapter.lastPosition = position;
                        if (isTouched) {
                            isTouched = false;
                            // Dropping queued skip messages first means a run of quick swipes
                            // leaves at most one pending skip.
                            mixHandler.removeMessages(MixHandler.MSG_CHANGE_TRACK_FORWARD);
                            mixHandler.removeMessages(MixHandler.MSG_CHANGE_TRACK_BACKWARD);
                            // No skip is sent when the selected mix track key equals the play
                            // context's id.
                            if (!mixPlayContext.getContextId().equals(mixTracks.get(position).getKey())) {
                                mixHandler.sendEmptyMessage(isScrollLeft ? MixHandler.MSG_CHANGE_TRACK_BACKWARD
                                        : MixHandler.MSG_CHANGE_TRACK_FORWARD);
                            }
                            // Track text is updated at once from the local map, without waiting
                            // for the service to report the new track.
                            TrackContent track = tracks.get(mixTracks.get(position).getKey());
                            setCurrentTrackInfo(track);

                            trackView.setActive(true);
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // IDLE clears isTouched and re-activates the current page; a user DRAGGING sets
                // isTouched and deactivates it; the SETTLING state changes nothing here.
                int currentItem = trackViewPager.getCurrentItem();
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    isTouched = false;
                }
                View currentPage = trackViewPager.findViewWithTag(currentItem);
                MixTrackView trackView = currentPage == null ? null : (MixTrackView) currentPage.findViewById(R.id.mix_track_view);
                if (trackView != null) {
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        trackView.setActive(true);
                    } else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        // Fake drags, such as the one after a shuffle toggle, are excluded so they
                        // never send skip messages.
                        if (!trackViewPager.isFakeDragging()) {
                            isTouched = true;
                        }

                        trackView.setActive(false);
                    }
                }
            }
        });

        playController.setVoiceCaptionBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the per-mix voice-caption setting; the toggle is ignored while the mix has
                // no id.
                if (mix != null && mix.getId() != null) {
                    setVoiceCaptionEnabled(!Mix.isVoiceCaptionEnabled(mix.getId()));
                }
            }
        });

        playController.setShuffleBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mix != null && mix.getId() != null) {
                    BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {
                        @Override
                        public void onConnected(final IBeatPlayerService service) {
                            try {
                                // The new shuffle state is derived from the service, not the
                                // button, so the UI follows the player even if they were out of
                                // step.
                                final boolean isShuffle = !service.isShuffle();
                                service.setShuffle(isShuffle);
                                setShuffle(isShuffle);
                                Mix.setPlayShuffleEnabled(mix.getId(), isShuffle);

                                // Posting to the pager runs the reorder on the view's thread after
                                // the current work: the list is reordered to the service's new
                                // playable order, the pager is fake-dragged, and it then moves
                                // back to the track the service is playing.
                                trackViewPager.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        reorderMixTrackList();
                                        trackViewPager.doFakeDrag();
                                        try {
                                            IBeatPlayable currentPlayable = service.getCurrentPlayable();
                                            if (currentPlayable != null) {
                                                updateCurrentTrack(currentPlayable.getTrackId());
                                            }
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (RemoteException e) {
                                Log.e("NowPlayingMixFragment", "toggleShuffle", e);
                            }
                        }
                    });
                }
            }
        });

        playController.setRepeatBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mix != null && mix.getId() != null) {
                    BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceAdapter() {
                        @Override
                        public void onConnectedExpress(IBeatPlayerService service) throws RemoteException {
                            // The next repeat mode is derived from the service's current code
                            // through RepeatMode.next, then written to the service and to the
                            // per-mix setting.
                            RepeatMode repeatMode = RepeatMode.asCode(service.getRepeat()).next();
                            service.setRepeat(repeatMode.code);

                            setRepeatMode(repeatMode);
                        }
                    });
                }
            }
        });

        // Runs only when both are already loaded; otherwise updateMix calls updateControlButtons
        // after its data arrives, which matters because that method iterates mixTracks without a
        // null check.
        if (mix != null && mixTracks != null) {
            updateControlButtons();
        }

        return v;
    }

    /**
     * A null or empty URL is ignored and the previous background stays. Cancelling the pending
     * task before the new request keeps an earlier, slower load from replacing the newer image.
     */
    final void setMixBackground(String albumArtUrl) {
        if (!TextUtils.isEmpty(albumArtUrl)) {
            ImageLoader.getInstance().cancelDisplayTask(mixBackground);
            ImageLoader.getInstance().displayImage(albumArtUrl, mixBackground, options);
        }
    }

    /**
     * Requires pagerAdapter and mixPlayContext to be set. The adapter is given the reordered list
     * and told to refresh, keeping pager positions aligned with the service's playable order.
     */
    final void reorderMixTrackList() {
        mixTracks = MixTrackContent.reorder(mixTracks, mixPlayContext.getPlayableIds());
        pagerAdapter.mixTracks = mixTracks;
        pagerAdapter.notifyDataSetChanged();
        toastForHeartUsage(pagerAdapter.getItem(0));
    }

    /**
     * Loads a list of mixes to find the shown mix's index, then makes the toolbar title and info
     * button open MixInfoActivity at that index. If the mix is not in the list the index stays 0;
     * on a load error only the plain title is set. Nothing happens when the fragment is not
     * attached.
     */
    final void setMixToolbarTitle(final String title) {
        if (isAdded()) {
            BaseResolver.AlbumListWithTotalCountResultHandler handler = new BaseResolver.AlbumListWithTotalCountResultHandler() {
                @Override
                public void onSuccess(Object result) {
                    // mix.getId() is compared for each entry, so mix must be non-null when this
                    // callback runs.
                    List<MixContent> list = (List<MixContent>) result;
                    if (toolbar != null) {
                        int selectedMixIndex = 0;
                        for (MixContent mixContent : list) {
                            if (mixContent.getId().equals(mix.getId())) {
                                selectedMixIndex = list.indexOf(mixContent);
                                break;
                            }
                        }
                        final int finalSelectedMixIndex = selectedMixIndex;

                        final List<MixContent> finalList = list;
                        toolbar.setWrapperTitle(title, String.valueOf(mix.getName()), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MixInfoActivity.Companion.start(activity, finalList, finalSelectedMixIndex);
                            }
                        });

                        final List<MixContent> finalList1 = list;
                        toolbar.setInfoButton(R.drawable.btn_track_info, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MixInfoActivity.Companion.start(activity, finalList1, finalSelectedMixIndex);
                            }
                        });
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    if (toolbar != null) {
                        toolbar.setTitle(title);
                    }
                }
            };

            String createdBy = mix.getCreatedBy();
            UserContent currentUser = UserResolver.i(activity).getCurrentUser();
            // The creator's booth mixes are used only when a current user exists and someone else
            // created the mix; a null creator or no signed-in user falls through to the user's own
            // mixes.
            if (currentUser != null && createdBy != null && !createdBy.equals(currentUser.getUserId())) {
                MixResolver.i(activity).getBoothMixes(createdBy, handler);
            } else {
                MixResolver.i(activity).getMyMixes(true, true, handler);
            }
        }
    }

    /**
     * Returns true only when the service's context is a MixPlayContext and the service is playing.
     * mixPlayContext is set for a mix context even when paused and cleared for any other context;
     * if an exception is thrown, false is returned.
     */
    private boolean checkMixPlaying() {
        try {
            IBeatPlayerService playerService = BeatApp.getInstance().getPlayerServiceSync();
            IBeatPlayContext playContext = playerService.getPlayContext();

            mixPlayContext = null;
            if (playContext instanceof MixPlayContext) {
                mixPlayContext = (MixPlayContext) playContext;
            }

            return (playContext instanceof MixPlayContext) && playerService.isPlaying();
        } catch (IllegalStateException ie) {
            ie.printStackTrace();
        } catch (RemoteException re) {
            re.printStackTrace();
        }

        return false;
    }

    /**
     * Reloads everything for the current mix, which must be non-null. A mix with a null id does
     * nothing, and a load error or null track list leaves the previous state. startPosition
     * chooses the page: null shows the first track, otherwise the pager moves to that playable's
     * track.
     */
    final void updateMix(final IBeatPlayable startPosition) {
        if (isAdded()) {
            if (mix.getId() != null) {
                MixResolver.i(activity).getMixTracksAndTracks(mix, new BaseResolver.MixTrackListAndTracksMapResultHandler() {
                    @Override
                    public void onSuccess(List<MixTrackContent> mixTrackList, Map<String, TrackContent> trackMap) {

                        if (mixTrackList != null) {
                            mixTracks = mixTrackList;
                            tracks = trackMap;

                            if (activity != null && tracks != null) {

                                // The adapter is built from the freshly loaded list, then
                                // reorderMixTrackList replaces its list with the copy ordered by
                                // the context's playable ids.
                                pagerAdapter = new MixPagerAdapter(activity, mix, mixTracks, mixPlayContext.getPlayableIds());

                                reorderMixTrackList();

                                // Title source, in order: the first owner's name, then the
                                // creator's user name looked up by id, then the generic mix
                                // string.
                                if (mix.firstOwner != null && !TextUtils.isEmpty(mix.firstOwner.getName())) {
                                    setMixToolbarTitle(getString(R.string.now_playing_mix, mix.firstOwner.getName()));
                                } else if (!TextUtils.isEmpty(mix.getCreatedBy())) {
                                    String userId = mix.getCreatedBy();
                                    if (isAdded()) {
                                        UserResolver.i(activity).getUser(userId,
                                                new BaseResolver.AlbumListWithTotalCountResultHandler() {
                                                    @Override
                                                    public void onSuccess(Object userContent) {
                                                        // The user lookup is asynchronous, so attachment is
                                                        // checked again before getString, which needs an
                                                        // attached fragment.
                                                        if (isAdded()) {
                                                            if (userContent != null && !TextUtils.isEmpty(((UserContent) userContent).getName())) {
                                                                setMixToolbarTitle(getString(R.string.now_playing_mix, ((UserContent) userContent).getName()));
                                                            } else {
                                                                setMixToolbarTitle(getString(R.string.mix));
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(Throwable throwable) {
                                                        setMixToolbarTitle(getString(R.string.mix));
                                                    }
                                                });
                                    }
                                } else {
                                    setMixToolbarTitle(getString(R.string.mix));
                                }

                                if (trackViewPager != null && playingAlbumLayout != null) {
                                    trackViewPager.setAdapter(pagerAdapter);
                                    playingAlbumLayout.setVisibility(View.VISIBLE);
                                }

                                // With no start playable, the first mix track's key must be
                                // present in tracks, since its album art is read without a null
                                // check.
                                if (mixTracks != null && mixTracks.size() != 0) {
                                    if (startPosition == null) {
                                        TrackContent track = tracks.get(mixTracks.get(0).getKey());
                                        setMixBackground(track.getAlbumArtUrl());
                                        setCurrentTrackInfo(track);
                                    } else {
                                        updateCurrentTrack(startPosition.getTrackId());
                                        // The background is updated through the shared callback,
                                        // which resolves the track again by id to get its art.
                                        backgroundUpdateCallback.onComplete(startPosition, null);
                                    }
                                }
                            }

                            // Runs even when the activity or track map is missing, as long as a
                            // track list arrived.
                            updateControlButtons();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                    }
                });
            }
        }
    }

    /**
     * Moves the pager, without animation, to the first mix track whose key equals trackId, then
     * fetches that track's details. If trackId is 7 and mixTracks holds keys 3, 7, 9, the pager
     * goes to page 1. No match, or a null list, changes nothing. The resulting page selection does
     * not skip tracks because isTouched is false.
     */
    final void updateCurrentTrack(String trackId) {
        if (mixTracks != null) {
            for (int i = 0; i < mixTracks.size(); i++) {
                if (mixTracks.get(i).getKey().equals(trackId)) {
                    final int position = i;
                    trackViewPager.setCurrentItem(position, false);

                    // Activation is posted because the page view for the new position may not
                    // exist until the pager has laid it out.
                    trackViewPager.post(new Runnable() {
                        @Override
                        public void run() {
                            View activeView = trackViewPager.findViewWithTag(position);
                            MixTrackView trackView = activeView == null ? null : (MixTrackView) activeView.findViewById(R.id.mix_track_view);
                            if (trackView != null) {
                                trackView.setActive(true);
                            }
                        }
                    });

                    TrackResolver.i(activity).getTrackById(trackId, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                        @Override
                        public void onSuccess(Object track) {
                            if (track != null) {
                                setCurrentTrackInfo((TrackContent) track);
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            // ignore
                        }
                    });
                    break;
                }
            }
        }
    }

    /**
     * A null track is ignored. Podcasts show a draggable thumb on the progress bar, other tracks
     * hide it. The click target captures this track's id, and the progress bar is restarted for
     * the new track.
     */
    final void setCurrentTrackInfo(TrackContent track) {
        if (track != null) {
            if (track.isPodcast()) {
                pagerTrackProgressBar.showThumb();
            } else {
                pagerTrackProgressBar.hideThumb();
            }

            final String id = track.getId();
            String trackText = track.getName();
            String artistText = track.getCoverArtistNamesString();
            track.getLyrics();

            txtTrack.setText(trackText);
            txtArtist.setText(artistText);
            txtArtistArrow.setVisibility(TextUtils.isEmpty(artistText) ? View.INVISIBLE : View.VISIBLE);
            trackInfoContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackInfoActivity.Companion.start(activity, id);
                }
            });

            pagerTrackProgressBar.start();
        }
    }

    /**
     * Any play-state event without a mix context closes the activity. For a playing mix with a
     * loaded mix, the event's context is adopted when it carries a mix. If the adapter already
     * shows a mix with the same id, only the current track is re-selected; otherwise the whole mix
     * is reloaded. Events that are not playing change nothing.
     */
    public final void onEventMainThread(Events.PlayStateChangeEvent e) {
        if (e.getPlayContext() != null && e.getPlayContext() instanceof MixPlayContext) {
            if (mix != null && e.isPlaying()) {
                MixPlayContext eventContext = (MixPlayContext) e.getPlayContext();
                if (eventContext.mix != null) {
                    mixPlayContext = eventContext;
                    mix = eventContext.mix;
                }
                then(PlayerServiceHelper.getCurrentPlayable(), new CompleteCallback<IBeatPlayable>() {
                    @Override
                    protected void onSuccess(final IBeatPlayable currentPlayable) {
                        if (playingAlbumLayout != null && currentPlayable != null) {
                            playingAlbumLayout.setVisibility(View.VISIBLE);

                            boolean needToUpdate = true;
                            // Comparing adapter and mix ids avoids rebuilding the pager when only
                            // the track changed within the same mix.
                            if (pagerAdapter != null && pagerAdapter.mix.getId().equals(mix.getId())) {
                                needToUpdate = false;
                                if (currentPlayable != null) {
                                    updateCurrentTrack(currentPlayable.getTrackId());
                                }
                            }

                            if (needToUpdate) {
                                updateMix(currentPlayable);
                            }

                            backgroundUpdateCallback.onComplete(currentPlayable, null);
                        }
                    }
                });
            }
        } else if (activity != null) {
            activity.finish();
        }
    }

    /**
     * After a sort change, the mix is reloaded only when the service is playing a mix with the
     * same id as the shown one, passing the current playable so the pager returns to it.
     */
    public final void onEventMainThread(Events.MixTrackListSortEvent event) {
        IBeatPlayerService playerService = BeatApp.getInstance().getPlayerServiceSync();
        if (playerService != null) {
            try {
                if (playerService.isPlaying()) {
                    IBeatPlayContext playContext = playerService.getPlayContext();
                    if (playContext != null && playContext instanceof MixPlayContext) {
                        MixContent realMix = ((MixPlayContext) playContext).mix;
                        if (realMix != null && mix != null && realMix.getId().equals(mix.getId())) {
                            updateMix(playerService.getCurrentPlayable());
                        }
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requires mix and mixTracks to be non-null. The voice-caption button is shown only if at
     * least one mix track has a caption URL. The stored per-mix voice-caption, shuffle and repeat
     * settings are then re-applied to the controller.
     */
    public final void updateControlButtons() {
        // voice caption
        boolean enableVoiceCaptionBtn = false;
        for (MixTrackContent mixTrack : mixTracks) {
            if (mixTrack.getVoiceCaptionUrl() != null) {
                enableVoiceCaptionBtn = true;
                break;
            }
        }

        boolean voiceCaption = Mix.isVoiceCaptionEnabled(mix.getId());
        boolean shuffle = Mix.isPlayShuffleEnabled(mix.getId());
        RepeatMode repeatMode = Mix.getPlayRepeatMode(mix.getId());

        if (enableVoiceCaptionBtn) {
            playController.setVoiceCaptionBtnVisibility(View.VISIBLE);
            setVoiceCaptionEnabled(voiceCaption);
        } else {
            playController.setVoiceCaptionBtnVisibility(View.GONE);
        }

        setShuffle(shuffle);
        // setRepeatMode also writes the value it reads back into the per-mix store.
        setRepeatMode(repeatMode);
    }

    /**
     * Used both to restore the stored state and to toggle it, so each call updates the button
     * image and the per-mix setting together.
     */
    public final void setVoiceCaptionEnabled(boolean enable) {
        playController.setVoiceCaptionBtnEnableImage(enable);
        Mix.setVoiceCaptionEnabled(mix.getId(), enable);
    }

    public final void setShuffle(boolean isShuffle) {
        // The button changes only when both mix and mixPlayContext are present; otherwise the
        // failure is logged with which of the two was null.
        if (mix != null && mixPlayContext != null) {
            playController.setShuffleBtnState(isShuffle);
        } else {
            Log.e("NowPlayingMixFragment", " setShuffle failed. mix is null " + (mix == null) + " or mixPlayContext is null " + (mixPlayContext == null));
        }
    }

    /**
     * Stores the mode per mix id, so mix must be non-null; the player service itself is not
     * changed here.
     */
    public final void setRepeatMode(RepeatMode repeatMode) {
        playController.setRepeatBtnImage(repeatMode);
        Mix.setPlayRepeatMode(mix.getId(), repeatMode);
    }

    /**
     * Reacts in two cases: the event names the shown mix's id, or the shown mix has no id yet and
     * the event's status equals 3. It uses the event's mix if present, otherwise it loads the mix
     * by the event's id, then calls updateMix(null), which returns the pager to the first track.
     */
    public final void onEventMainThread(Events.MixChangedEvent e) {
        BaseResolver.AlbumListWithTotalCountResultHandler mixResultHandler =
                new BaseResolver.AlbumListWithTotalCountResultHandler() {
                    @Override
                    public void onSuccess(Object mixContent) {
                        mix = (MixContent) mixContent;
                        updateMix(null);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Log.e("NowPlayingMixFragment", "MixResolver#getMix()", throwable);
                    }
                };

        if (e.mixId != null && mix != null && e.mixId.equals(mix.getId())) {
            if (e.mix == null) {
                MixResolver.i(activity).getMix(e.mixId, mixResultHandler);
            } else {
                mix = e.mix;
                updateMix(null);
            }
        } else if (mix != null && mix.getId() == null && e.status == 3) {
            if (e.mix == null) {
                MixResolver.i(activity).getMix(e.mixId, mixResultHandler);
            } else {
                mix = e.mix;
                updateMix(null);
            }
        }
    }

    /**
     * Turns swipe messages into player commands. Each message fetches the service synchronously
     * and acts only when a mix is playing: FORWARD calls nextAnyway, and any other code calls
     * prev(true).
     */
    public static final class MixHandler extends Handler {
        public static int MSG_CHANGE_TRACK_FORWARD = 1;
        public static int MSG_CHANGE_TRACK_BACKWARD = 2;

        public MixHandler(TrackStreamPager pager) {
            new WeakReference<TrackStreamPager>(pager);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            IBeatPlayerService playerService = BeatApp.getInstance().getPlayerServiceSync();
            try {
                MixPlayContext playContext = null;
                if (playerService.getPlayContext() instanceof MixPlayContext) {
                    playContext = (MixPlayContext) playerService.getPlayContext();
                }

                if (playContext != null) {
                    // The keep index comes from the message's arg1; the empty messages sent by the
                    // page listener carry 0 there.
                    playerService.setKeepIndex(msg.arg1);
                    if (MSG_CHANGE_TRACK_FORWARD == msg.what) {
                        playerService.nextAnyway();
                    } else {
                        playerService.prev(true);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
