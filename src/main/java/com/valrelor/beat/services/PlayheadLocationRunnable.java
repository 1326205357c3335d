/*
 * Holds a position taken at construction and, when run, moves the service's playhead window there;
 * the service's onCreate must already have run.
 */
package com.valrelor.beat.services;

public final class PlayheadLocationRunnable implements Runnable {
    private PlayHeadService service;
    private int x, y;

    public PlayheadLocationRunnable(PlayHeadService service, int x, int y) {
        this.service = service;
        this.x = x;
        this.y = y;
    }

    @Override
    public void run() {
        service.playhead.setLocation(x, y);
    }
}
