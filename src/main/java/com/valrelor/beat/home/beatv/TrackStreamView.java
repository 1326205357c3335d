/*
 * Binds a TrackContent to the inherited track page widgets and keeps their active and playing
 * state in step with the player service. setTrack stores the track and calls update, which loads
 * the cover art, wires the star, review, mix, play and lyrics buttons, and switches between
 * podcast and regular layouts. checkActive asks the service once whether this track is playing,
 * and onEventMainThread rechecks the current playable whenever the play state changes.
 */
package com.valrelor.beat.home.beatv;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.activities.musicinfo.LyricsActivity;
import com.valrelor.beat.activities.musicinfo.TrackInfoActivity;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.helpers.ImageHelper;
import com.valrelor.beat.helpers.PlayerServiceHelper;
import com.valrelor.beat.helpers.ViewSizeHelper;
import com.valrelor.beat.mix.SaveToMixDialogFragment;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.services.IBeatPlayContext;
import com.valrelor.beat.services.IBeatPlayable;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.services.impl.RemotePlayableTrack;
import com.valrelor.beat.services.impl.context.RemoteTrackPlayContext;
import com.valrelor.beat.utils.ScreenObserver;
import com.valrelor.beat.widgets.AbstractTrackPageView;
import com.valrelor.beat.widgets.StarButton;
import com.nostra13.universalimageloader.core.ImageLoader;

public class TrackStreamView extends AbstractTrackPageView {

    public TrackStreamView(Context context) {
        super(context);
    }
    public TrackStreamView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public TrackStreamView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    /**
     * A null track hides the control buttons and wires nothing.
     */
    public void setTrack(TrackContent track) {
        this.track = track;
        update();
    }

    @Override public void update() {
        if (track == null) {
            showControlButtons(false);
            return;
        }
        // Cancelling the previous load keeps an earlier cover from appearing over this track's
        // cover.
        ImageLoader.getInstance().cancelDisplayTask(imgCoverArt);
        // The same size value is used for width and height, so a square image is requested.
        ImageLoader.getInstance().displayImage(ImageHelper.getAlbumCoverUrlBySize(track.getAlbumArtUrl(),
                ViewSizeHelper.getInstance().getValue("BEATV_TRACK_VIEW_SIZE"),
                ViewSizeHelper.getInstance().getValue("BEATV_TRACK_VIEW_SIZE")),
                imgCoverArt, BeatApp.getInstance().getDefaultAlbumArtImageOptions().build());
        // The advisory mark appears only for flagged tracks outside the global version.
        trackMarkParentalAdvisory.setVisibility(track != null && !BeatPreference.isGlobalVersion() &&
                track.isParentalAdvisory() ? VISIBLE : GONE);

        showControlButtons(true);
        // A star toggle refreshes the displayed counts through updateCount.
        btnStar.setTrackContentAndCallback(track, new StarButton.OnStarStateChangeCallback() {
            @Override public void onStarStateChanged(TrackContent track) {
                updateCount(track);
            }
        });
        btnReview.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if (track != null) {
                    Intent reviewIntent = TrackInfoActivity.Companion.createIntent(v.getContext(), track.getId(), true);
                    // NEW_TASK is added to the existing flags so the start works even when the
                    // view's context is not an Activity.
                    reviewIntent.setFlags(reviewIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                    v.getContext().startActivity(reviewIntent);
                }
            }
        });
        btnAddToMix.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if (track != null) {
                    // The mix dialog needs a FragmentActivity's fragment manager; nothing happens
                    // if no activity is being shown.
                    FragmentActivity activity = ScreenObserver.getRecentShownActivity();
                    if (activity != null) {
                        SaveToMixDialogFragment.createDialog(activity.getSupportFragmentManager(), track);
                    }
                }
            }
        });
        // The play context pairs the track id with the playable id, and the advisory flag is
        // passed along with them.
        btnPlay.setPlayContext(new RemoteTrackPlayContext(track.getId(),
                        new RemotePlayableTrack(track).getPlayableId()), track.isParentalAdvisory()
        );

        btnMenu.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = LyricsActivity.Companion.createIntent(BeatApp.getInstance(), track, false);
                // Starting an activity from the application context requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                BeatApp.getInstance().startActivity(intent);
            }
        });

        // Podcasts get seek buttons and lose mix, review and star; other tracks get them back.
        if (track.isPodcast()) {
            seekFoward.setVisibility(VISIBLE);
            seekBackward.setVisibility(VISIBLE);
            btnAddToMix.setVisibility(GONE);
            btnReviewWrapper.setVisibility(GONE);
            btnStarWrapper.setVisibility(GONE);
        } else {
            seekFoward.setVisibility(GONE);
            seekBackward.setVisibility(GONE);
            // Regular tracks still hide the mix button in the global version.
            btnAddToMix.setVisibility(BeatPreference.isGlobalVersion() ? GONE : VISIBLE);
            btnReviewWrapper.setVisibility(VISIBLE);
            btnStarWrapper.setVisibility(VISIBLE);
        }
    }
    /**
     * The service binds asynchronously; this only ever switches active and playing on, when the
     * current context is a RemoteTrackPlayContext for this track and the service is playing.
     */
    @Override public void checkActive() {
        BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {
                @Override
                public void onConnected(IBeatPlayerService playerService) {
                    try {
                        IBeatPlayContext playContext = playerService.getPlayContext();
                        if (playContext != null && playContext instanceof RemoteTrackPlayContext && playContext.getContextId().equals(track.getId()) && playerService.isPlaying()) {
                            setActive(true);
                            setPlaying(true);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        );
    }

    public void onEventMainThread(Events.PlayStateChangeEvent event) {
        if (event == null || event.getPlayContext() == null) {
            return;
        }

        // The current playable is fetched asynchronously, and playing is set by comparing its
        // playable id with the track id.
        BeatApp.getInstance().then(PlayerServiceHelper.getCurrentPlayable(), new CompleteCallback<IBeatPlayable>() {
            @Override
            protected void onSuccess(IBeatPlayable beatPlayable) {
                if (beatPlayable != null && beatPlayable.getPlayableId() != null) {
                    if (track != null) {
                        setPlaying(beatPlayable.getPlayableId().equals(track.getId()));
                    }
                }
            }
        });
    }
}
