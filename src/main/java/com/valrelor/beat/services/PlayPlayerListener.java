/*
 * Once the player service connects, starts playback, but only if the service has a play context;
 * any exception from these calls is logged and not thrown.
 */
package com.valrelor.beat.services;

import android.util.Log;

import com.valrelor.beat.BeatApp;

public final class PlayPlayerListener implements BeatApp.PlayerServiceListener {
    public PlayPlayerListener(PlayHeadService service) {
    }

    @Override
    public void onConnected(IBeatPlayerService service) {
        try {
            if (service != null && service.getPlayContext() != null) {
                service.play();
            }
        } catch (Exception e) {
            Log.e("beat.playhead", "Error on BeatApiServiceStub#resume()", e);
        }
    }
}
