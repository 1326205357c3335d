/*
 * Bridges the player service connection to a ProgressCoverView. A connected service starts a new
 * progress-polling runnable on the view's main-thread handler, and a null service pauses any
 * runnable already running.
 */
package com.valrelor.beat.widgets.playhead;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.services.IBeatPlayerService;

final class ProgressCoverConnectionListener implements BeatApp.PlayerServiceListener {

    private ProgressCoverView coverView;

    ProgressCoverConnectionListener(ProgressCoverView view) {
        coverView = view;
    }

    @Override
    public final void onConnected(IBeatPlayerService service) {
        if (service == null) {
            coverView.pauseAction();
        } else {
            coverView.runnable = coverView.new ProgressRunnable(service);
            coverView.handler.post(coverView.runnable);
        }
    }
}
