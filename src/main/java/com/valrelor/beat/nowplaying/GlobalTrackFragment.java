/*
 * Shows a swipeable pager of tracks for a now-playing screen and keeps it in step with the player
 * service. A factory method stores one track source in the arguments. onCreateView acts on the
 * first known key it finds: it resolves the tracks into trackList, then binds the service's play
 * context, a GlobalPagerAdapter and the play controller. reorderTrackList and updateCurrentTrack
 * then match the pager to the context's order and to the playing track, and setCurrentTrackInfo
 * fills the header. User swipes go through the page listener to TrackHandler, which skips the
 * service forward or back, while play-state events move the pager the other way.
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
import com.valrelor.beat.activities.musicinfo.AlbumInfoActivity;
import com.valrelor.beat.activities.musicinfo.TrackInfoActivity;
import com.valrelor.beat.adapters.GlobalPagerAdapter;
import com.valrelor.beat.booth.BoothActivity;
import com.valrelor.beat.commons.RepeatMode;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.helpers.PlayerServiceHelper;
import com.valrelor.beat.helpers.ViewSizeHelper;
import com.valrelor.beat.provider.contents.AlbumContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.resolvers.AlbumResolver;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.services.IBeatPlayContext;
import com.valrelor.beat.services.IBeatPlayable;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.services.impl.AbstractBeatPlayContext;
import com.valrelor.beat.services.impl.context.LocalAlbumPlayContext;
import com.valrelor.beat.services.impl.context.LocalArtistPlayContext;
import com.valrelor.beat.services.impl.context.LocalTrackPlayContext;
import com.valrelor.beat.services.impl.context.MixPlayContext;
import com.valrelor.beat.services.impl.context.RadioPlayContext;
import com.valrelor.beat.services.impl.context.RemoteListPlayContext;
import com.valrelor.beat.widgets.MarqueeTextView;
import com.valrelor.beat.widgets.TrackPlayController;
import com.valrelor.beat.widgets.TrackProgressBar;
import com.valrelor.beat.widgets.radio.TrackStreamPager;
import com.valrelor.beat.widgets.toolbar.NowPlayingToolbar;
import com.valrelor.beat.widgets.tracks.GlobalTrackView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class GlobalTrackFragment extends NowPlayingFragment {
    /**
     * Bundles remote track ids and a title under track_ids. onCreateView's track_ids branch also
     * sets landingTrackInfoActivity, so every shown track installs this title and an info button
     * in the toolbar.
     */
    public static GlobalTrackFragment newInstanceWithTrackIds(ArrayList<String> trackIds, String title) {
        GlobalTrackFragment fragment = new GlobalTrackFragment();
        Bundle arguments = new Bundle();
        arguments.putStringArrayList("track_ids", trackIds);
        arguments.putString("title", title);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Bundles numeric media ids under playable_ids. onCreateView turns each id into its decimal
     * string before resolving, and a null title falls back to the now-playing string.
     */
    public static GlobalTrackFragment newInstanceWithMediaIds(long[] mediaIds, String title) {
        GlobalTrackFragment fragment = new GlobalTrackFragment();
        Bundle arguments = new Bundle();
        arguments.putLongArray("playable_ids", mediaIds);
        arguments.putString("title", title);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * albumId is unboxed here, so it must not be null. media_album_id is the first key
     * onCreateView checks, and that branch sets a fixed toolbar title and never reads a title
     * argument.
     */
    public static GlobalTrackFragment newInstanceWithLocalAlbumId(Long albumId) {
        GlobalTrackFragment fragment = new GlobalTrackFragment();
        Bundle arguments = new Bundle();
        arguments.putLong("media_album_id", albumId.longValue());
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The album_id branch starts two independent lookups: one fills the toolbar from the album and
     * one loads the album's tracks.
     */
    public static GlobalTrackFragment newInstanceWithAlbumId(String albumId) {
        GlobalTrackFragment fragment = new GlobalTrackFragment();
        Bundle arguments = new Bundle();
        arguments.putString("album_id", albumId);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Uses the same playable_ids key as newInstanceWithMediaIds, so onCreateView loads these ids
     * through that branch. No title key is stored, so the toolbar shows the default now-playing
     * string.
     */
    public static GlobalTrackFragment newInstanceWithLocalArtist(long[] localListIds, String artistId) {
        GlobalTrackFragment fragment = new GlobalTrackFragment();
        Bundle arguments = new Bundle();
        arguments.putString("artist_id", artistId);
        arguments.putLongArray("playable_ids", localListIds);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The player service's play context, taken once the tracks have loaded. It is null until then.
     * The handlers in this class that read it check for null, but callers of getPlayContext may
     * receive null.
     */
    AbstractBeatPlayContext playContext;
    /**
     * True when the context is a local artist, track or album context. onPageSelected and
     * updateCurrentTrack use it to match tracks by getMediaIdLong instead of getId.
     */
    boolean isLocalPlayContext;

    /**
     * Set only by the track_ids branch. It makes setCurrentTrackInfo replace the toolbar title and
     * info button each time a track is shown.
     */
    private boolean landingTrackInfoActivity;
    /**
     * Title argument, or null when the key is absent. The playable_ids branch and
     * setCurrentTrackInfo fall back to the now-playing string when it is null or empty.
     */
    private String title;

    /**
     * Created in a load callback. reorderTrackList hands it reordered lists, and onPageSelected
     * reads and updates its lastPosition to tell the swipe direction.
     */
    GlobalPagerAdapter pagerAdapter;

    TrackPlayController playController;
    LinearLayout playingAlbumLayout;
    private MarqueeTextView txtTrack;
    private TextView txtArtist;
    private View artistArrow;
    /**
     * Tracks in pager order: the page at position i is shown for trackList.get(i).
     * reorderTrackList replaces this list with a new one rather than editing it, so code must not
     * keep an older reference to it.
     */
    List<TrackContent> trackList = new ArrayList<>();
    private LinearLayout trackInfoContainer;
    private ImageView trackBackground;

    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root view's layout params from the XML are not
        // applied against container.
        View fragmentView = inflater.inflate(R.layout.fragment_global_track, null);
        this.toolbar = (NowPlayingToolbar) fragmentView.findViewById(R.id.title_toolbar_now_playing);
        this.trackInfoContainer = (LinearLayout) fragmentView.findViewById(R.id.track_info_container);
        this.txtTrack = (MarqueeTextView) fragmentView.findViewById(R.id.txt_track_name);
        this.txtArtist = (TextView) fragmentView.findViewById(R.id.txt_artist_name);
        this.artistArrow = fragmentView.findViewById(R.id.artist_arrow);
        this.playingAlbumLayout = (LinearLayout) fragmentView.findViewById(R.id.playing_album_layout);
        this.trackViewPager = (TrackStreamPager) fragmentView.findViewById(R.id.pager_albums);
        this.pagerTrackProgressBar = (TrackProgressBar) fragmentView.findViewById(R.id.pager_track_progress_bar);
        this.playController = (TrackPlayController) fragmentView.findViewById(R.id.fragment_global_track_play_controller);
        // GONE, so the voice caption button takes no space on this screen.
        this.playController.setVoiceCaptionBtnVisibility(View.GONE);
        this.trackBackground = (ImageView) fragmentView.findViewById(R.id.background);
        initToolbar();
        initStreamPager();
        // Turns swipes into track changes. Only a page reached by a real drag is passed on to the
        // player, and the isTouched flag records whether the drag was real.
        this.trackViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            private boolean isTouched = false;
            // Constructed while onCreateView runs, so its messages are handled on that thread's
            // looper.
            private TrackHandler trackHandler = new TrackHandler(GlobalTrackFragment.this.trackViewPager);

            // Fires whenever the pager selects a page, whether from a drag, a fake drag or
            // setCurrentItem. Only a page reached by a drag that set isTouched changes playback.
            public final void onPageSelected(int position) {
                if (GlobalTrackFragment.this.playContext != null) {
                    BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {
                        public final void onConnected(IBeatPlayerService playerService) {
                            try {
                                // Moving to another page clears single-track repeat in both the
                                // button and the service. Other repeat modes are left as they are.
                                if (RepeatMode.SINGLE.code == playerService.getRepeat()) {
                                    GlobalTrackFragment.this.setRepeatMode(RepeatMode.NONE);
                                    playerService.setRepeat(RepeatMode.NONE.code);
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // Pages are found by a tag equal to their Integer position, so the adapter
                    // must tag each page that way. If that page has not been built, the selection
                    // is ignored entirely.
                    View view = GlobalTrackFragment.this.trackViewPager.findViewWithTag(Integer.valueOf(position));
                    GlobalTrackView globalTrackView = view == null ? null : (GlobalTrackView) view.findViewById(R.id.global_track_view);
                    if (globalTrackView != null) {
                        // Moving to a lower index counts as leftToRight and asks for the previous
                        // track. For example, going from lastPosition 3 to position 2 sends
                        // MSG_CHANGE_TRACK_BACKWARD, and going from 2 to 3 sends
                        // MSG_CHANGE_TRACK_FORWARD.
                        boolean leftToRight = position < GlobalTrackFragment.this.pagerAdapter.lastPosition;
                        GlobalTrackFragment.this.setCurrentTrackInfo(GlobalTrackFragment.this.trackList.get(position));
                        GlobalTrackFragment.this.pagerAdapter.lastPosition = position;
                        // The flag is cleared at once, so one drag sends at most one change.
                        if (this.isTouched) {
                            this.isTouched = false;
                            TrackHandler trackHandler = this.trackHandler;
                            // Changes still queued from an earlier swipe are dropped, so only the
                            // latest direction reaches the service.
                            trackHandler.removeMessages(TrackHandler.MSG_CHANGE_TRACK_FORWARD);
                            trackHandler.removeMessages(TrackHandler.MSG_CHANGE_TRACK_BACKWARD);
                            // Nothing is sent when the context id equals the selected track's id.
                            // Local contexts compare against the track's media id; all others
                            // compare against its track id.
                            if (!GlobalTrackFragment.this.playContext.getContextId().equals(GlobalTrackFragment.this.isLocalPlayContext ?
                                    GlobalTrackFragment.this.trackList.get(position).getMediaIdLong() : GlobalTrackFragment.this.trackList.get(position).getId())) {
                                // sendEmptyMessage leaves arg1 at 0, and TrackHandler passes that
                                // value to setKeepIndex before skipping.
                                this.trackHandler.sendEmptyMessage(leftToRight ? TrackHandler.MSG_CHANGE_TRACK_BACKWARD : TrackHandler.MSG_CHANGE_TRACK_FORWARD);
                            }
                            // The background and the active state are refreshed only for
                            // drag-driven selections. Programmatic moves get them from
                            // updateCurrentTrack instead.
                            GlobalTrackFragment.this.setTrackBackground(GlobalTrackFragment.this.trackList.get(position).getAlbumArtUrl());
                            globalTrackView.setActive(true);
                        }
                    }
                }
            }

            // Records whether a scroll comes from the user. DRAGGING without a fake drag sets
            // isTouched, IDLE clears it, and SETTLING leaves it alone, so onPageSelected, which
            // runs before the pager returns to IDLE, still sees the flag.
            public final void onPageScrollStateChanged(int scrollState) {
                int position = GlobalTrackFragment.this.trackViewPager.getCurrentItem();
                if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                    this.isTouched = false;
                }
                View view = GlobalTrackFragment.this.trackViewPager.findViewWithTag(Integer.valueOf(position));
                GlobalTrackView globalTrackView = view == null ? null : (GlobalTrackView) view.findViewById(R.id.global_track_view);
                if (globalTrackView != null) {
                    // The current page's view is marked inactive while it is dragged and active
                    // again once the pager rests. The settling state changes neither.
                    if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                        globalTrackView.setActive(true);
                    } else if (scrollState == ViewPager.SCROLL_STATE_DRAGGING) {
                        if (!GlobalTrackFragment.this.trackViewPager.isFakeDragging()) {
                            this.isTouched = true;
                        }
                        globalTrackView.setActive(false);
                    }
                }
            }
        });
        // Advances the service's repeat mode with RepeatMode.next, then mirrors it through
        // setRepeatMode, which writes the same mode to the service again and updates the button
        // image.
        this.playController.setRepeatBtnOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceAdapter() {
                    public final void onConnectedExpress(IBeatPlayerService playerService) throws RemoteException {
                        RepeatMode repeatMode = RepeatMode.asCode(playerService.getRepeat()).next();
                        playerService.setRepeat(repeatMode.code);
                        GlobalTrackFragment.this.setRepeatMode(repeatMode);
                    }
                });
            }
        });
        // Flips the service's shuffle flag and the button state. It does nothing until a play
        // context has been loaded.
        this.playController.setShuffleBtnOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {
                    public final void onConnected(IBeatPlayerService playerService) {
                        try {
                            if (GlobalTrackFragment.this.playContext != null) {
                                // The current playable is captured before shuffle changes, so
                                // after the list is reordered the pager can return to the same
                                // track.
                                final IBeatPlayable currentPlayable = GlobalTrackFragment.this.playContext.peekCurrentPlayable();
                                boolean shuffle = playerService.isShuffle();
                                playerService.setShuffle(!shuffle);
                                GlobalTrackFragment.this.playController.setShuffleBtnState(!shuffle);
                                // Posted to the pager's message queue so the steps run after this
                                // callback. The fake drag is checked by isFakeDragging in the
                                // scroll listener, so it never sets isTouched and these page moves
                                // send no track change back to the service.
                                GlobalTrackFragment.this.trackViewPager.post(new Runnable() {
                                    public final void run() {
                                        GlobalTrackFragment.this.reorderTrackList();
                                        GlobalTrackFragment.this.trackViewPager.doFakeDrag();
                                        GlobalTrackFragment.this.updateCurrentTrack(currentPlayable);
                                    }
                                });
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        this.txtTrack.setMarquee(true);
        Bundle args = this.getArguments();
        // Without arguments there is no track source, so the host activity is closed while the
        // inflated view is still returned.
        if (args == null) {
            if (this.getActivity() != null) {
                this.getActivity().finish();
            }
        } else {
            // Both widths come from one size value, so the progress bar and the controller line up
            // with a track item. The casts require their parents to be a LinearLayout and a
            // RelativeLayout respectively.
            int trackItemSize = ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_TRACK_ITEM_SIZE");
            LinearLayout.LayoutParams trackProgressLayoutParams = (LinearLayout.LayoutParams) this.pagerTrackProgressBar.getLayoutParams();
            trackProgressLayoutParams.width = trackItemSize;
            this.pagerTrackProgressBar.setLayoutParams(trackProgressLayoutParams);
            RelativeLayout.LayoutParams playControllerLayoutParams = (RelativeLayout.LayoutParams) this.playController.getLayoutParams();
            playControllerLayoutParams.width = trackItemSize;
            this.playController.setLayoutParams(playControllerLayoutParams);

            title = args.containsKey("title") ? args.getString("title") : null;

            // Source keys are tried in this order, and only the first one present is used.
            if (args.containsKey("media_album_id")) {
                toolbar.setTitle(getString(R.string.activity_now_playing));
                // Tracks are resolved by the local album's media id. A null or empty result, or an
                // error, leaves the pager without an adapter and the screen open.
                TrackResolver.create(this.getActivity()).getAlbumTracksByMediaId(args.getLong("media_album_id"), new BaseResolver.AlbumListWithTotalCountResultHandler() {
                    public final void onSuccess(Object result) {
                        List list = (List) result;
                        if (list != null && list.size() > 0) {
                            GlobalTrackFragment.this.trackList.addAll(list);
                            BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {
                                public final void onConnected(IBeatPlayerService playerService) {
                                    // A missing service or a destroyed view means nothing can be
                                    // bound, so the activity is closed.
                                    if (playerService == null || GlobalTrackFragment.this.trackViewPager == null) {
                                        if (GlobalTrackFragment.this.getActivity() != null) {
                                            GlobalTrackFragment.this.getActivity().finish();
                                        }
                                        return;
                                    }

                                    try {
                                        // The cast requires every context the service returns to
                                        // extend AbstractBeatPlayContext.
                                        GlobalTrackFragment.this.playContext = (AbstractBeatPlayContext) playerService.getPlayContext();

                                        AbstractBeatPlayContext abstractBeatPlayContext = GlobalTrackFragment.this.playContext;
                                        // Only these three local context types switch id matching
                                        // to media ids. A null context counts as non-local.
                                        boolean b = (abstractBeatPlayContext != null && (abstractBeatPlayContext instanceof LocalArtistPlayContext ||
                                                abstractBeatPlayContext instanceof LocalTrackPlayContext ||
                                                abstractBeatPlayContext instanceof LocalAlbumPlayContext));
                                        GlobalTrackFragment.this.isLocalPlayContext = b;

                                        GlobalTrackFragment.this.playController.setShuffleBtnState(GlobalTrackFragment.this.playContext != null && GlobalTrackFragment.this.playContext.getShuffle());

                                        RepeatMode repeatMode = RepeatMode.asCode(playerService.getRepeat());
                                        GlobalTrackFragment.this.playController.setRepeatBtnImage(repeatMode);

                                        // The controller, adapter and pager are all bound to the
                                        // same context object captured above.
                                        GlobalTrackFragment.this.playController.setViewByPlayContext(GlobalTrackFragment.this.playContext, false);
                                        // The adapter must exist before reorderTrackList, which
                                        // calls setTracks on it, and before updateCurrentTrack
                                        // moves the pager.
                                        GlobalTrackFragment.this.pagerAdapter = new GlobalPagerAdapter(GlobalTrackFragment.this.getActivity(), GlobalTrackFragment.this.trackList, GlobalTrackFragment.this.playContext);
                                        GlobalTrackFragment.this.trackViewPager.setAdapter(GlobalTrackFragment.this.pagerAdapter);
                                        GlobalTrackFragment.this.playingAlbumLayout.setVisibility(View.VISIBLE);
                                        // Reordering runs before updateCurrentTrack, so the
                                        // position found for the playing track is its position in
                                        // the final list.
                                        GlobalTrackFragment.this.reorderTrackList();
                                        GlobalTrackFragment.this.updateCurrentTrack(playerService.getCurrentPlayable());

                                    } catch (RemoteException e) {
                                        // A failed remote call closes the screen rather than
                                        // leaving it partly set up.
                                        e.printStackTrace();
                                        if (GlobalTrackFragment.this.getActivity() != null) {
                                            GlobalTrackFragment.this.getActivity().finish();
                                        }
                                    }
                                }
                            });
                        }
                    }

                    public final void onError(Throwable error) {
                    }
                });

            } else if (args.containsKey("album_id")) {
                // This lookup only fills the toolbar and may finish before or after the track
                // lookup below.
                AlbumResolver.getInstance(this.getActivity()).getAlbumByAlbumId(args.getString("album_id"), new BaseResolver.AlbumListWithTotalCountResultHandler() {
                    public final void onSuccess(Object result) {
                        final AlbumContent content = (AlbumContent) result;
                        // A null album falls back to the now-playing string as the title, and no
                        // info button is added.
                        GlobalTrackFragment.this.toolbar.setTitle(content == null ? GlobalTrackFragment.this.getString(R.string.now_playing) : String.valueOf(content.getName()));
                        if (content != null) {
                            GlobalTrackFragment.this.toolbar.setInfoButton(R.drawable.btn_track_info, new View.OnClickListener() {
                                public final void onClick(View v) {
                                    AlbumInfoActivity.Companion.start(activity, content.getAlbumId());
                                }
                            });
                        }
                    }
                    public final void onError(Throwable error) {}
                });
                // Same binding sequence as the media album branch. A null or empty track result
                // leaves the screen open with no adapter.
                TrackResolver.create(this.activity).getAlbumTracks(args.getString("album_id"), new BaseResolver.AlbumListWithTotalCountResultHandler() {
                    public final void onSuccess(Object result) {
                        List list = (List) result;
                        if (list != null) {
                            if (list.size() > 0) {
                                GlobalTrackFragment.this.trackList.addAll(list);
                                BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {
                                    public final void onConnected(IBeatPlayerService playerService) {
                                        // The activity is closed when the service or pager is
                                        // missing, or when a remote call fails.
                                        if (playerService != null && GlobalTrackFragment.this.trackViewPager != null) {
                                            try {
                                                GlobalTrackFragment.this.playContext = (AbstractBeatPlayContext) playerService.getPlayContext();

                                                AbstractBeatPlayContext abstractBeatPlayContext = GlobalTrackFragment.this.playContext;
                                                boolean b = (abstractBeatPlayContext != null && (abstractBeatPlayContext instanceof LocalArtistPlayContext ||
                                                        abstractBeatPlayContext instanceof LocalTrackPlayContext ||
                                                        abstractBeatPlayContext instanceof LocalAlbumPlayContext));
                                                GlobalTrackFragment.this.isLocalPlayContext = b;

                                                GlobalTrackFragment.this.playController.setShuffleBtnState(GlobalTrackFragment.this.playContext != null && GlobalTrackFragment.this.playContext.getShuffle());

                                                RepeatMode repeatMode = RepeatMode.asCode(playerService.getRepeat());
                                                GlobalTrackFragment.this.playController.setRepeatBtnImage(repeatMode);

                                                GlobalTrackFragment.this.playController.setViewByPlayContext(GlobalTrackFragment.this.playContext, false);
                                                GlobalTrackFragment.this.pagerAdapter = new GlobalPagerAdapter(GlobalTrackFragment.this.getActivity(), GlobalTrackFragment.this.trackList, GlobalTrackFragment.this.playContext);
                                                GlobalTrackFragment.this.trackViewPager.setAdapter(GlobalTrackFragment.this.pagerAdapter);
                                                GlobalTrackFragment.this.playingAlbumLayout.setVisibility(View.VISIBLE);
                                                GlobalTrackFragment.this.reorderTrackList();
                                                GlobalTrackFragment.this.updateCurrentTrack(playerService.getCurrentPlayable());

                                            } catch (RemoteException e) {
                                                e.printStackTrace();
                                                if (GlobalTrackFragment.this.getActivity() != null) {
                                                    GlobalTrackFragment.this.getActivity().finish();
                                                }
                                            }
                                        } else if (GlobalTrackFragment.this.getActivity() != null){
                                            GlobalTrackFragment.this.getActivity().finish();
                                        }
                                    }
                                });

                            }
                        }
                    }
                    public final void onError(Throwable error) {}
                });
            } else if (args.containsKey("track_ids")) {
                // Set before any lookup, so the first setCurrentTrackInfo call already installs
                // the toolbar title and info button.
                this.landingTrackInfoActivity = true;
                ArrayList<String> trackIds = args.getStringArrayList("track_ids");
                // A null or empty id list starts no lookup, so the pager stays empty.
                if (trackIds != null && trackIds.size() > 0) {
                    TrackResolver.create(this.activity).getTracks(trackIds, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                        public final void onSuccess(Object result) {
                            List list = (List) result;
                            if (list != null) {
                                if (list.size() > 0) {
                                    GlobalTrackFragment.this.trackList.addAll(list);
                                    BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {
                                        public final void onConnected(IBeatPlayerService playerService) {
                                            if (playerService != null && GlobalTrackFragment.this.trackViewPager != null) {
                                                try {
                                                    GlobalTrackFragment.this.playContext = (AbstractBeatPlayContext) playerService.getPlayContext();

                                                    AbstractBeatPlayContext abstractBeatPlayContext = GlobalTrackFragment.this.playContext;
                                                    boolean b = (abstractBeatPlayContext != null && (abstractBeatPlayContext instanceof LocalArtistPlayContext ||
                                                            abstractBeatPlayContext instanceof LocalTrackPlayContext ||
                                                            abstractBeatPlayContext instanceof LocalAlbumPlayContext));
                                                    GlobalTrackFragment.this.isLocalPlayContext = b;

                                                    GlobalTrackFragment.this.playController.setShuffleBtnState(GlobalTrackFragment.this.playContext != null && GlobalTrackFragment.this.playContext.getShuffle());

                                                    RepeatMode repeatMode = RepeatMode.asCode(playerService.getRepeat());
                                                    GlobalTrackFragment.this.playController.setRepeatBtnImage(repeatMode);

                                                    GlobalTrackFragment.this.playController.setViewByPlayContext(GlobalTrackFragment.this.playContext, false);
                                                    GlobalTrackFragment.this.pagerAdapter = new GlobalPagerAdapter(GlobalTrackFragment.this.getActivity(), GlobalTrackFragment.this.trackList, GlobalTrackFragment.this.playContext);
                                                    GlobalTrackFragment.this.trackViewPager.setAdapter(GlobalTrackFragment.this.pagerAdapter);
                                                    GlobalTrackFragment.this.playingAlbumLayout.setVisibility(View.VISIBLE);
                                                    GlobalTrackFragment.this.reorderTrackList();
                                                    GlobalTrackFragment.this.updateCurrentTrack(playerService.getCurrentPlayable());

                                                } catch (RemoteException e) {
                                                    e.printStackTrace();
                                                    if (GlobalTrackFragment.this.getActivity() != null) {
                                                        GlobalTrackFragment.this.getActivity().finish();
                                                    }
                                                }
                                            } else if (GlobalTrackFragment.this.getActivity() != null) {
                                                GlobalTrackFragment.this.getActivity().finish();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                        public final void onError(Throwable error) {}
                    });
                }
            }
            else if (args.containsKey("playable_ids")) {
                // The title is set before loading, because setCurrentTrackInfo only changes it in
                // the track_ids case.
                toolbar.setTitle(title == null ? getString(R.string.activity_now_playing) : title);
                long[] playableIds = args.getLongArray("playable_ids");
                if (playableIds != null && playableIds.length > 0) {
                    List<String> trackIds = new ArrayList<>();
                    // Ids are passed as decimal strings. For example, {42, 7} becomes "42" and
                    // "7".
                    for (long trackId : playableIds) {
                        trackIds.add(String.valueOf(trackId));
                    }

                    // Resolves tracks by media id and then runs the same binding sequence as the
                    // other branches. An empty result or an error changes nothing.
                    TrackResolver.create(getActivity()).getTracksByMediaIds(trackIds, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                        public void onSuccess(Object result) {
                            List list = (List) result;
                            if (list != null) {
                                if (list.size() > 0) {
                                    GlobalTrackFragment.this.trackList.addAll(list);
                                    BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {
                                        @Override
                                        public void onConnected(IBeatPlayerService playerService) {
                                            if (playerService != null && GlobalTrackFragment.this.trackViewPager != null) {
                                                try {
                                                    GlobalTrackFragment.this.playContext = (AbstractBeatPlayContext) playerService.getPlayContext();

                                                    AbstractBeatPlayContext abstractBeatPlayContext = GlobalTrackFragment.this.playContext;
                                                    boolean b = (abstractBeatPlayContext != null && (abstractBeatPlayContext instanceof LocalArtistPlayContext ||
                                                            abstractBeatPlayContext instanceof LocalTrackPlayContext ||
                                                            abstractBeatPlayContext instanceof LocalAlbumPlayContext));
                                                    GlobalTrackFragment.this.isLocalPlayContext = b;

                                                    GlobalTrackFragment.this.playController.setShuffleBtnState(GlobalTrackFragment.this.playContext != null && GlobalTrackFragment.this.playContext.getShuffle());

                                                    RepeatMode repeatMode = RepeatMode.asCode(playerService.getRepeat());
                                                    GlobalTrackFragment.this.playController.setRepeatBtnImage(repeatMode);

                                                    GlobalTrackFragment.this.playController.setViewByPlayContext(GlobalTrackFragment.this.playContext, false);
                                                    GlobalTrackFragment.this.pagerAdapter = new GlobalPagerAdapter(GlobalTrackFragment.this.getActivity(), GlobalTrackFragment.this.trackList, GlobalTrackFragment.this.playContext);
                                                    GlobalTrackFragment.this.trackViewPager.setAdapter(GlobalTrackFragment.this.pagerAdapter);
                                                    GlobalTrackFragment.this.playingAlbumLayout.setVisibility(View.VISIBLE);
                                                    GlobalTrackFragment.this.reorderTrackList();
                                                    GlobalTrackFragment.this.updateCurrentTrack(playerService.getCurrentPlayable());
                                                } catch (RemoteException e) {
                                                    e.printStackTrace();
                                                    if (GlobalTrackFragment.this.getActivity() != null) {
                                                        GlobalTrackFragment.this.getActivity().finish();
                                                    }
                                                }
                                            } else if (GlobalTrackFragment.this.getActivity() != null) {
                                                GlobalTrackFragment.this.getActivity().finish();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                        public void onError(Throwable error) {}
                    });
                }
            }
        }

        return fragmentView;
    }

    /**
     * The artist arrow is hidden while paused. setCurrentTrackInfo shows it again when the next
     * displayed track has artist names.
     */
    public final void onPause() {
        super.onPause();
        if (this.artistArrow != null) {
            this.artistArrow.setVisibility(View.INVISIBLE);
        }
    }

    // Applies the repeat mode to the player service and the repeat button; a null mode keeps SINGLE or falls back to NONE.
    private void setRepeatMode(RepeatMode repeatMode) {
        try {
            IBeatPlayerService playerService = BeatApp.getInstance().getPlayerServiceSync();
            RepeatMode mode;
            if (repeatMode == null) {
                if (RepeatMode.SINGLE.code == playerService.getRepeat()) {
                    mode = RepeatMode.SINGLE;
                } else {
                    mode = RepeatMode.NONE;
                }
            } else {
                mode = repeatMode;
            }
            if (playerService != null) {
                playerService.setRepeat(mode.code);
                this.playController.setRepeatBtnImage(mode);
            }
        } catch (RemoteException e) {
            Log.e("GlobalTrackFragment", e.toString() + " @setRepeatMode");
        }
    }

    /**
     * Rebuilds trackList in the order of the context's playable ids, so pager positions follow
     * play order, for example after shuffle changes.
     */
    final void reorderTrackList() {
        List<TrackContent> reorderedTrackList = new ArrayList<>();
        List playableIds = this.playContext == null ? null : this.playContext.getPlayableIds();
        // A missing context, or an id count different from the track count, leaves the order
        // unchanged.
        if (playableIds != null && playableIds.size() == this.trackList.size()) {
            for (Object id : playableIds) {
                if (id != null) {
                    // Each id is compared with every track by media id or by track id. A track
                    // matching more than one id is added once per match.
                    for (int i = 0; i < playableIds.size(); i++) {
                        if (id.equals(this.trackList.get(i).getMediaIdLong()) || id.equals(this.trackList.get(i).getId())) {
                            reorderedTrackList.add(this.trackList.get(i));
                        }
                    }
                }
            }
            // The new list is adopted only when the match count equals the list size. For example,
            // tracks [A, B, C] with ids ordered C, A, B become [C, A, B]. With ids C, A and one
            // unknown id the count is 2, so the list is kept as is.
            if (reorderedTrackList.size() == this.trackList.size()) {
                this.trackList = reorderedTrackList;
                // The adapter receives the new list and is redrawn. pagerAdapter must already
                // exist here, which the load callbacks ensure by creating it first.
                this.pagerAdapter.setTracks(this.trackList, this.playContext);
                this.pagerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Finds the playing track in trackList and moves the pager to it without animation. It then
     * refreshes the background, the active page, the progress thumb and the header.
     */
    final void updateCurrentTrack(IBeatPlayable currentPlayable) {
        if (this.trackList != null) {
            int currentPlayablePosition = 0;
            TrackContent trackContent = null;
            if (currentPlayable != null && currentPlayable.getPlayableId() != null) {
                // Local contexts match on the media id; all others match on the track id.
                for (currentPlayablePosition = 0; currentPlayablePosition < this.trackList.size(); currentPlayablePosition++) {
                    if (currentPlayable.getPlayableId().equals(this.isLocalPlayContext ? this.trackList.get(currentPlayablePosition).getMediaIdLong() : this.trackList.get(currentPlayablePosition).getId())) {
                        trackContent = this.trackList.get(currentPlayablePosition);

                        // toastForHeartUsage runs only when the playing track is matched at
                        // position 0, not when position 0 is reached by the fallback.
                        if (currentPlayablePosition == 0) {
                            toastForHeartUsage(trackContent);
                        }
                        break;
                    }
                }
            }

            // With no playable or playable id, position stays 0 and the first track is shown. If a
            // playable is given but never matched, the loop leaves position at the list size, so
            // this check fails and nothing is updated; with 5 tracks the position ends at 5.
            if (trackContent == null && this.trackList.size() > currentPlayablePosition) {
                trackContent = this.trackList.get(currentPlayablePosition);
            }
            if (trackContent != null) {
                // setCurrentItem fires onPageSelected, but isTouched is false without a drag, so
                // no track change is sent back to the service.
                this.trackViewPager.setCurrentItem(currentPlayablePosition, false);
                setTrackBackground(trackContent.getAlbumArtUrl());
                final int activePosition = currentPlayablePosition;
                // Posted so the page at the new position is looked up after pending layout. If no
                // page carries that tag yet, no page is marked active.
                this.trackViewPager.post(new Runnable() {
                    public final void run() {
                        View view = GlobalTrackFragment.this.trackViewPager.findViewWithTag(Integer.valueOf(activePosition));
                        GlobalTrackView globalTrackView = view == null ? null : (GlobalTrackView) view.findViewById(R.id.global_track_view);
                        if (globalTrackView != null) {
                            globalTrackView.setActive(true);
                        }
                    }
                });

                // The progress bar shows its thumb only for podcasts.
                if (trackContent.isPodcast()) {
                    this.pagerTrackProgressBar.showThumb();
                } else {
                    this.pagerTrackProgressBar.hideThumb();
                }

                setCurrentTrackInfo(trackContent);
            }
        }
    }

    /**
     * A null or empty URL keeps the current background. Otherwise any pending load into the view
     * is cancelled first, so an earlier request does not replace the new image.
     */
    final void setTrackBackground(String albumArtUrl) {
        if (!TextUtils.isEmpty(albumArtUrl)) {
            ImageLoader.getInstance().cancelDisplayTask(this.trackBackground);
            ImageLoader.getInstance().displayImage(albumArtUrl, this.trackBackground, this.options);
        }
    }

    /**
     * Fills the header for one track and rebinds the click targets to it. It runs on each
     * drag-driven page selection and each current-track update, so the listeners refer to the last
     * track shown.
     */
    final void setCurrentTrackInfo(final TrackContent trackContent) {
        this.txtTrack.setText(trackContent.getName());
        this.txtArtist.setText(trackContent.getCoverArtistNamesString());
        // The arrow is shown only when the track has artist names.
        this.artistArrow.setVisibility(TextUtils.isEmpty(trackContent.getCoverArtistNamesString()) ? View.INVISIBLE : View.VISIBLE);
        this.trackInfoContainer.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                TrackInfoActivity.Companion.start(GlobalTrackFragment.this.getActivity(), trackContent.getId());
            }
        });
        // The progress bar is restarted for each track shown.
        this.pagerTrackProgressBar.start();

        // Only pages opened from track ids replace the toolbar here. The other branches set the
        // toolbar once when they load.
        if (this.landingTrackInfoActivity && this.getActivity() != null) {
            this.toolbar.setTitle(TextUtils.isEmpty(this.title) ? this.getString(R.string.activity_now_playing) : this.title);
            this.toolbar.setInfoButton(R.drawable.btn_track_info, new View.OnClickListener() {
                public final void onClick(View v) {
                    // A remote list context with a non-empty user id opens the booth screen,
                    // passing 1 for a star context and 0 otherwise. Any other case opens track
                    // info for the shown track.
                    final boolean isRemoteList = GlobalTrackFragment.this.playContext != null && GlobalTrackFragment.this.playContext instanceof RemoteListPlayContext;
                    if (isRemoteList) {
                        RemoteListPlayContext playContext = (RemoteListPlayContext) GlobalTrackFragment.this.playContext;
                        String userId = ((RemoteListPlayContext) GlobalTrackFragment.this.playContext).userId;
                        if (!TextUtils.isEmpty(userId)) {
                            BoothActivity.start(GlobalTrackFragment.this.getActivity(), userId, -1, playContext.isStarContext ? 1 : 0);
                            return;
                        }
                    }
                    TrackInfoActivity.Companion.start(GlobalTrackFragment.this.getActivity(), trackContent.getId());
                }
            });
        }
    }

    /**
     * Handles play-state changes on the main thread. A missing, mix or radio context closes the
     * host activity. Otherwise, while playing, the current playable is fetched and the pager is
     * moved to it. A paused state changes nothing.
     */
    public final void onEventMainThread(Events.PlayStateChangeEvent e) {
        if (e.getPlayContext() == null || e.getPlayContext() instanceof MixPlayContext || e.getPlayContext() instanceof RadioPlayContext) {
            if (this.activity != null) {
                this.activity.finish();
            }
        } else if (e.isPlaying()) {
            // then attaches the callback to the asynchronous lookup. A null result leaves the
            // pager where it is.
            then(PlayerServiceHelper.getCurrentPlayable(), new CompleteCallback() {
                protected final void onSuccess(final Object result) {
                    if (result != null) {
                        GlobalTrackFragment.this.updateCurrentTrack((IBeatPlayable) result);
                    }
                }
            });
        }
    }


    /**
     * Returns null until tracks have loaded and the service has supplied a context.
     */
    public final IBeatPlayContext getPlayContext() {
        return this.playContext;
    }

    /**
     * Turns swipe messages into skips on the player service, run on the looper it was created on.
     * MSG_CHANGE_TRACK_FORWARD calls nextAnyway, and any other what value calls prev(true).
     */
    public static final class TrackHandler extends Handler {
        public static int MSG_CHANGE_TRACK_FORWARD = 1;
        public static int MSG_CHANGE_TRACK_BACKWARD = 2;

        public TrackHandler(TrackStreamPager streamPager) {
            new WeakReference<>(streamPager);
        }

        public final void handleMessage(Message msg) {
            // The service is fetched synchronously for each message rather than being held.
            IBeatPlayerService playerService = BeatApp.getInstance().getPlayerServiceSync();
            try {
                IBeatPlayContext playContext = playerService.getPlayContext();
                // With no play context there is nothing to skip, so the message is dropped.
                if (playContext != null) {
                    // The keep index is set from arg1 before the skip. Messages sent by
                    // onPageSelected carry 0.
                    playerService.setKeepIndex(msg.arg1);

                    if (TrackHandler.MSG_CHANGE_TRACK_FORWARD == msg.what) {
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
