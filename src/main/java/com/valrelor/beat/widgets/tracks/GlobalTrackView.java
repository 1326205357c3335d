/*
 * A square tile that shows one track, binds its buttons and marks whether that track is the one
 * now playing. Callers hand it a TrackContent and play context through setStream, which runs
 * update and then checkActive. update fills the cover, star and count and replaces every click
 * listener; the star reply can swap the shared track field, and the other listeners read that
 * field at click time. The playing mark is set two ways: checkActive asks the player service once,
 * and onEventMainThread rechecks on each play-state event.
 */
package com.valrelor.beat.widgets.tracks;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.activities.musicinfo.LyricsActivity;
import com.valrelor.beat.activities.musicinfo.TrackInfoActivity;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.helpers.PlayerServiceHelper;
import com.valrelor.beat.helpers.ViewSizeHelper;
import com.valrelor.beat.mix.SaveToMixDialogFragment;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.services.IBeatPlayContext;
import com.valrelor.beat.services.IBeatPlayable;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.utils.ScreenObserver;
import com.valrelor.beat.widgets.AbstractTrackPageView;

public class GlobalTrackView extends AbstractTrackPageView {

    private IBeatPlayContext playContext;

    public GlobalTrackView(Context context) {
        this(context, null);
    }

    public GlobalTrackView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GlobalTrackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both dimensions are forced to EXACTLY this one size, so the tile is square whatever the
        // parent offers.
        int foo = ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_TRACK_ITEM_SIZE");
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(foo, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(foo, MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The track must not be null, because update dereferences it at once; the play context is
     * stored for the play button.
     */
    public void setStream(TrackContent track, IBeatPlayContext context) {
        this.track = track;
        this.playContext = context;

        update();
        checkActive();
    }

    @Override
    public final void update() {
        imgCoverArt.setCoverUrl(track.getAlbumArtUrl());
        updateStar();
        updateCount(track);

        // Every call to update makes fresh listeners, replacing those set by an earlier call on
        // the same view.
        btnStar.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                // The star view is updated from the starred value read before the request; only
                // the count is refreshed from the reply.
                updateStar(track.getStarred());
                TrackResolver
                        .create(getContext())
                        .toggleStarTrack(
                                track.getId(),
                                new BaseResolver.AlbumListWithTotalCountResultHandler() {

                                    @Override
                                    public final void onSuccess(Object json) {
                                        TrackContent track = (TrackContent) json;
                                        if (track != null) {
                                            // The returned track replaces the shared field, so
                                            // later clicks and the other listeners act on the
                                            // server's copy.
                                            GlobalTrackView.this.track = track;
                                            updateCount(GlobalTrackView.this.track);
                                        }
                                    }

                                    @Override
                                    public final void onError(Throwable ex) {
                                    }
                                });
            }
        });

        final GlobalTrackView globalView = this;
        btnReview.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                if (globalView.track != null) {
                    Intent trackInfo = TrackInfoActivity.Companion.createIntent(v.getContext(), globalView.track.getId(), true);
                    // NEW_TASK is required when starting an activity from a context that may not
                    // be an Activity, such as the view's own context.
                    trackInfo.setFlags(trackInfo.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                    v.getContext().startActivity(trackInfo);
                }
            }
        });

        btnAddToMix.setOnClickListener(new OnClickListener() {

            @Override
            public final void onClick(View v) {
                if (globalView.track != null) {
                    // The dialog is shown on the most recently shown activity's fragment manager;
                    // if there is none, the click does nothing.
                    FragmentActivity parentActivity = ScreenObserver.getRecentShownActivity();

                    if (parentActivity != null) {
                        SaveToMixDialogFragment.createDialog(parentActivity.getSupportFragmentManager(), globalView.track);
                    }
                }
            }
        });

        btnPlay.setUpdateByTrack(track.getId(), true);
        btnPlay.setPlayContext(playContext, true, track.isParentalAdvisory());

        // The advisory mark shows only outside the global version and only for flagged tracks;
        // every other case hides it.
        if (!BeatPreference.isGlobalVersion() && track.isParentalAdvisory()) {
            trackMarkParentalAdvisory.setVisibility(View.VISIBLE);
        } else {
            trackMarkParentalAdvisory.setVisibility(View.GONE);
        }
        // Podcasts get the seek buttons and lose the mix, review and star controls.
        if (track.isPodcast()) {
            seekFoward.setVisibility(VISIBLE);
            seekBackward.setVisibility(VISIBLE);
            btnAddToMix.setVisibility(GONE);
            btnReviewWrapper.setVisibility(GONE);
            btnStarWrapper.setVisibility(GONE);
        }

        btnMenu.setOnClickListener(new OnClickListener() {

            @Override
            public final void onClick(View v) {
                LyricsActivity.Companion.start(v.getContext(), globalView.track);
            }
        });
    }

    /**
     * Under greenrobot EventBus naming, this runs on the main thread for each posted
     * PlayStateChangeEvent while the view is registered. Events with no play context are ignored.
     */
    public void onEventMainThread(Events.PlayStateChangeEvent event) {
        if (event == null || event.getPlayContext() == null) {
            return;
        }

        final GlobalTrackView globalView = this;
        BeatApp.getInstance().then(PlayerServiceHelper.getCurrentPlayable(), new CompleteCallback() {

            @Override
            protected final void onSuccess(Object result) {
                IBeatPlayable playable = (IBeatPlayable) result;
                if (playable != null && playable.getPlayableId() != null && globalView.track != null) {
                    // The playable id is compared with the track id; equal ids mark the tile as
                    // playing, and any other id clears the mark.
                    boolean similar = playable.getPlayableId().equals(globalView.track.getId());
                    globalView.setPlaying(similar);
                }
            }
        });
    }

    @Override
    public final void checkActive() {
        final GlobalTrackView globalView = this;
        BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {

            @Override
            public final void onConnected(IBeatPlayerService playerService) {
                try {
                    IBeatPlayContext mediaRequest = playerService.getPlayContext();
                    // With no context, no context id or nothing playing, it returns without
                    // touching the playing state.
                    if (mediaRequest == null || mediaRequest.getContextId() == null || !playerService.isPlaying()) {
                        return;
                    }

                    IBeatPlayable playable = playerService.getCurrentPlayable();
                    // Both ids must be non-empty and equal. Unlike the event path, this one
                    // compares the playable's track id.
                    boolean isPlaying = playable != null && !TextUtils.isEmpty(playable.getTrackId())
                            && globalView.track != null && !TextUtils.isEmpty(globalView.track.getId())
                            && playable.getTrackId().equals(globalView.track.getId());

                    globalView.setPlaying(isPlaying);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
