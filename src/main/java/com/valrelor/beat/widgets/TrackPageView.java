/*
 * A track page that binds a TrackContent to the controls inherited from AbstractTrackPageView and
 * marks itself active when the player is playing that track. setTrack stores the track, update
 * wires the cover art, star, review, add-to-mix and play controls and chooses which of them are
 * shown, and checkActive asks the player service what is playing. Both hooks are final, so
 * subclasses keep this binding.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.View;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.activities.musicinfo.TrackInfoActivity;
import com.valrelor.beat.mix.SaveToMixDialogFragment;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.services.IBeatPlayContext;
import com.valrelor.beat.services.IBeatPlayable;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.services.impl.RemotePlayableTrack;
import com.valrelor.beat.services.impl.context.RemoteTrackPlayContext;

public class TrackPageView extends AbstractTrackPageView {

    public TrackPageView(Context context) {
        this(context, null);
    }

    public TrackPageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrackPageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The track must be stored before update, which dereferences it for the cover art and the play
     * context; checkActive then compares against it.
     */
    public void setTrack(TrackContent track) {
        this.track = track;
        update();
        checkActive();
    }

    @Override
    public final void update() {
        imgCoverArt.setCoverUrl(track.getAlbumArtUri());
        // When the star state changes, the returned track content is passed to updateCount.
        btnStar.setTrackContentAndCallback(track, new StarButton.OnStarStateChangeCallback() {
            @Override
            public void onStarStateChanged(TrackContent receivedTrackContent) {
                updateCount(receivedTrackContent);
            }
        });

        // Click listeners are replaced on every update, and each one reads the track field at
        // click time.
        btnReview.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (track == null) return;
                TrackInfoActivity.Companion.start(v.getContext(), track.getId(), true);
            }
        });

        btnAddToMix.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (track == null) return;
                // Requires the view's context to be a FragmentActivity; otherwise the cast throws
                // ClassCastException.
                FragmentManager fm = ((FragmentActivity) getContext()).getSupportFragmentManager();
                SaveToMixDialogFragment.createDialog(fm, track);
            }
        });

        // The play context pairs the track id with the playable id derived from the same track.
        RemoteTrackPlayContext ctx = new RemoteTrackPlayContext(track.getId(), new RemotePlayableTrack(track).getPlayableId());
        btnPlay.setPlayContext(ctx);
        // Parental advisory applies only outside the global version and only to flagged tracks;
        // the same condition controls the mark below.
        btnPlay.setNeedParentalAdvisory(track != null && !BeatPreference.isGlobalVersion() && track.isParentalAdvisory());

        this.trackMarkParentalAdvisory.setVisibility(track != null &&  !BeatPreference.isGlobalVersion() && track.isParentalAdvisory() ? VISIBLE : GONE);

        // Podcasts show the seek buttons and hide add-to-mix, review and star; other tracks hide
        // the seek buttons and show add-to-mix only outside the global version.
        if( track.isPodcast() ) {
            seekFoward.setVisibility(VISIBLE);
            seekBackward.setVisibility(VISIBLE);
            btnAddToMix.setVisibility(GONE);
            btnReviewWrapper.setVisibility(GONE);
            btnStarWrapper.setVisibility(GONE);

        } else {
            seekFoward.setVisibility(GONE);
            seekBackward.setVisibility(GONE);
            btnAddToMix.setVisibility(BeatPreference.isGlobalVersion() ? GONE : VISIBLE);
            btnReviewWrapper.setVisibility(VISIBLE);
            btnStarWrapper.setVisibility(VISIBLE);
        }
    }

    @Override
    public final void checkActive() {
        // The service arrives through a callback, so the active state may be set after this method
        // returns.
        BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {
            @Override
            public void onConnected(IBeatPlayerService playerService) {
                try {
                    IBeatPlayContext context = playerService.getPlayContext();
                    // Only a playing RemoteTrackPlayContext can make the view active; otherwise
                    // the view is marked inactive.
                    if( context != null && context instanceof RemoteTrackPlayContext && playerService.isPlaying() )
                        ((RemoteTrackPlayContext)context).getCurrentPlayable(new IBeatPlayContext.PlayableResultCallback() {
                            @Override
                            public void onResult(IBeatPlayable playable) {
                                // Compares against the track field as it is when the result
                                // arrives, which is the newer track if setTrack ran again in
                                // between.
                                boolean isActive = playable.getTrackId().equals(track.getId());
                                setActive(isActive);
                            }

                            @Override
                            public void onError(Throwable e) {
                            }
                        });
                    else
                        setActive(false);
                } catch (RemoteException e) {
                    // A failure talking to the remote service is only logged, and the active state
                    // is left as it was.
                    e.printStackTrace();
                }
            }
        });
    }
}
