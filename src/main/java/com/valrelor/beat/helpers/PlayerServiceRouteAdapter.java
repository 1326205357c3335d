/*
 * Decides, once the player service is connected, whether a newly selected media route may be used.
 * A non-radio context that is already playing sends the router back to its default route and shows
 * an error toast. Every other case, including a null service or no context, hands the router and
 * route to the helper.
 */
package com.valrelor.beat.helpers;

import android.os.RemoteException;
import android.support.v7.media.MediaRouter;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.services.impl.context.RadioPlayContext;
import com.valrelor.beat.widgets.BeatToastDialog;

final class PlayerServiceRouteAdapter extends BeatApp.PlayerServiceAdapter {
    private MediaRouterCallback callback;
    private MediaRouter router;
    private MediaRouter.RouteInfo route;

    PlayerServiceRouteAdapter(MediaRouterCallback callback, MediaRouter router, MediaRouter.RouteInfo route) {
        this.callback = callback;
        this.router = router;
        this.route = route;
    }

    @Override
    public void onConnectedExpress(IBeatPlayerService playerService) throws RemoteException {
        // A non-radio context that is paused is allowed to switch routes.
        if(playerService != null && playerService.getPlayContext() != null && !(playerService.getPlayContext() instanceof RadioPlayContext)){
            if (playerService.isPlaying()){
                callback.helper.mediaRouter.selectRoute(callback.helper.mediaRouter.getDefaultRoute());
                BeatToastDialog.showError(R.string.chromecast_cannot_play_other_context_2);
            } else {
                callback.helper.setRoute(router, route);
            }
        } else {
            callback.helper.setRoute(router, route);
        }
    }
}
