/*
 * Holds a flag taken at construction and, when run, attaches the service's playhead window if it
 * is true or detaches it if it is false; the service's onCreate must already have run.
 */
package com.valrelor.beat.services;

public final class PlayheadVisibilityRunnable implements Runnable {
    private PlayHeadService service;
    private boolean visible;

    public PlayheadVisibilityRunnable(PlayHeadService service, boolean visible) {
        this.service = service;
        this.visible = visible;
    }

    @Override
    public void run() {
        if (visible) {
            service.playhead.attachToWindow();
        } else {
            service.playhead.detachFromWindow(0);
        }
    }
}
