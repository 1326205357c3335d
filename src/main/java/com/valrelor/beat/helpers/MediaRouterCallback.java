/*
 * Reacts to the media route and provider changes that the MediaRouter reports, keeping the shared
 * helper's cast button up to date and handing route selection to the player service. A selected
 * route is checked against the current playback through PlayerServiceRouteAdapter before the
 * helper's route is set. An unselected route clears the helper's route directly.
 */
package com.valrelor.beat.helpers;

import android.support.v7.media.MediaRouter;
import android.view.View;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.preference.BeatPreference;

public final class MediaRouterCallback extends MediaRouter.Callback {
    /**
     * Shared with PlayerServiceRouteAdapter, which reads this helper to set or reset the route.
     */
    final MediaRouterHelper helper;

    public MediaRouterCallback(MediaRouterHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onRouteSelected(final MediaRouter router, final MediaRouter.RouteInfo route) {
        new StringBuilder("onRouteSelected:: ").append(route);
        // In the global version selection is ignored entirely, and even the base implementation is
        // not called.
        if(!BeatPreference.isGlobalVersion()){
            // Only routes carrying extras go through the player service; once connected, the
            // adapter decides whether to keep the route.
            if(route.getExtras() != null){
                BeatApp.getInstance().getPlayerService(new PlayerServiceRouteAdapter(this, router, route));
            }
            super.onRouteSelected(router, route);
        }
    }

    @Override
    public void onRouteUnselected(final MediaRouter router, final MediaRouter.RouteInfo route) {
        new StringBuilder("onRouteUnselected:: ").append(route);
        // Clears the helper's route only for routes with extras, the same kind that selection
        // passes on.
        if(route != null && route.getExtras() != null){
            helper.setRoute(null, null);
        }
        super.onRouteUnselected(router, route);
    }

    @Override
    public void onRouteAdded(final MediaRouter router, final MediaRouter.RouteInfo route) {
        new StringBuilder("onRouteAdded:: ").append(route);
        // The button is forced visible only outside the first radio show and outside the global
        // version; the refresh runs in every case.
        if (!BeatPreference.isFirstRadioShow(helper.context) && !BeatPreference.isGlobalVersion()) {
            helper.mediaRouteButton.setVisibility(View.VISIBLE);
        }
        helper.refreshMediaRouteButton();
        super.onRouteAdded(router, route);
    }

    @Override
    public void onRouteRemoved(final MediaRouter router, final MediaRouter.RouteInfo route) {
        // Removal, change and every provider event only refresh the button.
        helper.refreshMediaRouteButton();
        super.onRouteRemoved(router, route);
    }

    @Override
    public void onRouteChanged(final MediaRouter router, final MediaRouter.RouteInfo route) {
        helper.refreshMediaRouteButton();
        super.onRouteChanged(router, route);
    }

    @Override
    public void onRouteVolumeChanged(final MediaRouter router, final MediaRouter.RouteInfo route) {
        super.onRouteVolumeChanged(router, route);
    }

    @Override
    public void onRoutePresentationDisplayChanged(final MediaRouter router, final MediaRouter.RouteInfo route) {
        super.onRoutePresentationDisplayChanged(router, route);
    }


    @Override
    public void onProviderAdded(final MediaRouter router, final MediaRouter.ProviderInfo provider) {
        helper.refreshMediaRouteButton();
        super.onProviderAdded(router, provider);
    }

    @Override
    public void onProviderRemoved(final MediaRouter router, final MediaRouter.ProviderInfo provider) {
        helper.refreshMediaRouteButton();
        super.onProviderRemoved(router, provider);
    }

    @Override
    public void onProviderChanged(final MediaRouter router, final MediaRouter.ProviderInfo provider) {
        helper.refreshMediaRouteButton();
        super.onProviderChanged(router, provider);
    }

}
