/*
 * Tracks whether playback is running and which track is current by handling player events
 * delivered on the main thread through EventBus's onEventMainThread convention. It also starts
 * autoplay radio when a non-radio queue ends, and completes that request when the radio's first
 * sound arrives. The pending request is kept in callback between those two events.
 */
package com.valrelor.beat.helpers;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.services.IBeatPlayContext;
import com.valrelor.beat.services.IBeatPlayable;
import com.valrelor.beat.services.impl.context.RadioPlayContext;

public final class PlayStatus {
    public boolean isPlaying = false;
    public String trackId;
    private RadioHelper.RadioPlayRequestCallback callback;

    @SuppressWarnings("unused")
    public final void onEventMainThread(Events.PlayerStopEvent event) {
        isPlaying = false;
        trackId = null;
    }

    @SuppressWarnings("unused")
    public final void onEventMainThread(final Events.PlayStateChangeEvent event) {
        isPlaying = event.isPlaying();

        IBeatPlayContext playContext = event.getPlayContext();

        // The track id is filled in asynchronously from the player service, so until that callback
        // runs trackId keeps its previous value.
        if (playContext != null && isPlaying) {
            playContext.getClass().toString();

            Object playContextId = event.getPlayContext().getContextId();
            if (playContextId instanceof Integer || playContextId instanceof Long) {
                playContextId.toString();
            }

            final PlayStatus playStatus = this;

            BeatApp.getInstance().then(PlayerServiceHelper.getCurrentPlayable(), new CompleteCallback<IBeatPlayable>() {
                @Override
                protected void onSuccess(IBeatPlayable playable) {
                    if (playable != null) {
                        Object playableId = playable.getPlayableId();

                        // Numeric ids are turned into strings, and any other id is cast to String.
                        if (playableId instanceof Integer || playableId instanceof Long) {
                            playStatus.trackId = playableId.toString();
                        } else {
                            playStatus.trackId = (String) playableId;
                        }
                    }
                }
            });

        } else {
            trackId = null;
        }
    }

    @SuppressWarnings("unused")
    public final void onEventMainThread(Events.PlayerQueueEndEvent event) {
        // Autoplay is skipped when the event lacks a playable or a context, when radio was already
        // playing, or in the global version; the pending request is dropped in each case.
        if (event == null || event.getPlayable() == null || event.getPlayContext() == null
                || event.getPlayContext() instanceof RadioPlayContext || BeatPreference.isGlobalVersion()) {
            callback = null;
            return;
        }

        callback = RadioHelper.getRadioPlayRequestCallback(true, R.string.autoplay_on_radio, R.string.autoplay_on_radio_subtitle);
        // The context's simple class name is passed along with the id of the finished track.
        RadioHelper.playAutoplayRadio(callback, event.getPlayable().getTrackId(), event.getPlayContext().getClass().getSimpleName());
    }

    @SuppressWarnings("unused")
    public final void onEventMainThread(Events.RadioFirstSound event) {
        // Only a request still marked as pending is completed.
        if (callback != null && callback.isOnRequest()) {
            callback.onComplete();
        }
    }

}
