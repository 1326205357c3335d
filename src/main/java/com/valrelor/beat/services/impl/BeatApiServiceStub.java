/*
 * Answers binder calls for the floating playhead by forwarding them to a PlayHeadService held only
 * through a weak reference. Once that service is gone, each getter returns a default (false, 0 or
 * 0f) and each setter does nothing, except pause and resume, which always hand off to the
 * application's player service. Visibility, location and width changes are posted to the service's
 * handler. The movable and hideable flags and all reads go straight to the playhead object from
 * the calling thread.
 */
package com.valrelor.beat.services.impl;

import android.os.RemoteException;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.services.IBeatApiService;
import com.valrelor.beat.services.PlayHeadService;
import com.valrelor.beat.services.PausePlayerListener;
import com.valrelor.beat.services.PlayPlayerListener;
import com.valrelor.beat.services.PlayheadLocationRunnable;
import com.valrelor.beat.services.PlayheadVisibilityRunnable;
import com.valrelor.beat.services.WidthRatioRunnable;

import java.lang.ref.WeakReference;

public final class BeatApiServiceStub extends IBeatApiService.Stub {
    /**
     * Because this reference is weak, the service can be collected even while a client still holds
     * this binder, and service() then returns null.
     */
    private WeakReference<PlayHeadService> playheadService;

    public BeatApiServiceStub(PlayHeadService service) {
        playheadService = new WeakReference<PlayHeadService>(service);
    }

    private PlayHeadService service() {
        return playheadService.get();
    }

    @Override
    public final int getBeatVersion() {
        return PlayHeadService.getBeatVersion();
    }

    @Override
    public final void setHeadVisible(final boolean isVisible) {
        PlayHeadService service = service();
        if (service == null) return;
        // The force-visible flag is set at once on the calling thread. The
        // PlayheadVisibilityRunnable carrying the same value runs later on the handler.
        service.playhead.setForceVisible(isVisible);

        try {
            service.handler.post(new PlayheadVisibilityRunnable(service, isVisible));
        } catch (IllegalStateException e) {
            Log.e("beat.playhead", "Error on BeatApiServiceStub#setHeadVisible", e);
        }
    }

    @Override
    public final boolean isHeadVisible() {
        PlayHeadService service = service();
        if (service == null) return false;
        return service.playhead.isAttached();
    }

    @Override
    public final void setHeadLocation(final int x, final int y) {
        final PlayHeadService service = service();
        if (service == null) return;
        // The coordinates are applied later on the handler, so getHeadX and getHeadY can still
        // return the old values right after this call.
        service.handler.post(new PlayheadLocationRunnable(service, x, y));
    }

    @Override
    public final int getHeadX() {
        PlayHeadService service = service();
        if (service == null) return 0;
        return service.playhead.params.x;
    }

    @Override
    public final int getHeadY() {
        PlayHeadService service = service();
        if (service == null) return 0;
        return service.playhead.params.y;
    }

    @Override
    public final void pause() {
        PlayHeadService service = service();
        // Hands a PausePlayerListener to BeatApp's player-service lookup. The pause itself is
        // carried out by that listener, not here.
        BeatApp.getInstance().getPlayerService(new PausePlayerListener(service));
    }

    @Override
    public final void resume() {
        PlayHeadService service = service();
        // Same path as pause, with a PlayPlayerListener doing the resume.
        BeatApp.getInstance().getPlayerService(new PlayPlayerListener(service));
    }


    @Override
    public final boolean isAuthenticated() {
        PlayHeadService service = service();
        if (service == null) return false;
        return service.isAuthenticated();
    }

    @Override
    public final void setMovable(boolean movable) throws RemoteException {
        PlayHeadService service = service();
        if (service == null) return;
        service.playhead.setMovable(movable);
    }

    @Override
    public final boolean isMovable() throws RemoteException {
        PlayHeadService service = service();
        if (service == null) return false;
        return service.playhead.movable;
    }

    @Override
    public final void setWidthRatio(final float widthRatio) throws RemoteException {
        PlayHeadService service = service();
        if (service == null) return;
        try {
            service.handler.post(new WidthRatioRunnable(service, widthRatio));
        } catch (IllegalStateException e) {
            Log.e("beat.playhead", "Error on BeatApiServiceStub#setWidthRatio", e);
        }
    }

    @Override
    public final float getWidthRatio() throws RemoteException {
        PlayHeadService service = service();
        if (service == null) return 0f;
        // Returns 0f when the service is gone, which a caller cannot tell apart from a stored
        // ratio of zero.
        return service.playhead.widthRatio;
    }

    @Override
    public final void setHideable(boolean hideable) throws RemoteException {
        PlayHeadService service = service();
        if (service == null) return;
        service.playhead.setHideable(hideable);
    }

    @Override
    public final boolean isHideable() throws RemoteException {
        PlayHeadService service = service();
        if (service == null) return false;
        return service.playhead.hideable;
    }
}
