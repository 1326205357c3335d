/*
 * Applies a route to the connected player service. With both router and route present, remote play
 * is turned on with the route's extras and the route is stored in the static
 * MediaRouterHelper.mediaInfo; otherwise remote play is turned off and mediaInfo is cleared.
 */
package com.valrelor.beat.helpers;

import android.os.RemoteException;
import android.support.v7.media.MediaRouter;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.services.IBeatPlayerService;

import de.greenrobot.event.EventBus;

final class RouteConnectListener implements BeatApp.PlayerServiceListener {
    private MediaRouter router;
    private MediaRouter.RouteInfo route;

    RouteConnectListener(MediaRouterHelper helper, MediaRouter router, MediaRouter.RouteInfo route) {
        this.router = router;
        this.route = route;
    }

    @Override
    public void onConnected(IBeatPlayerService playerService) {
        try{
            if (router != null && route != null) {
                playerService.setRemotePlay(true, route.getExtras());
                MediaRouterHelper.mediaInfo = route;
            } else {
                playerService.setRemotePlay(false, null);
                MediaRouterHelper.mediaInfo = null;
            }
        } catch (RemoteException | NullPointerException e) {
            MediaRouterHelper.mediaInfo = null;
        }

        EventBus.getDefault().post(new Events.MediaRouterEvent());
    }

}
