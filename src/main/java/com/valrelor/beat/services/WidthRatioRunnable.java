/*
 * Holds a width ratio taken at construction and, when run, applies it to the service's playhead
 * window; the service's onCreate must already have run.
 */
package com.valrelor.beat.services;

public final class WidthRatioRunnable implements Runnable {
    private PlayHeadService service;
    private float widthRatio;

    public WidthRatioRunnable(PlayHeadService service, float widthRatio) {
        this.service = service;
        this.widthRatio = widthRatio;
    }

    @Override
    public void run() {
        service.playhead.setWidthRatio(widthRatio);
    }
}
