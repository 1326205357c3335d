package com.valrelor.beat.helpers;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.app.MediaRouteControllerDialog;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.View;

import com.valrelor.beat.BeatApp;

/**
 * Cast (media route) support of one screen: its route button, the router callback and the chooser
 * and controller dialogs. The route in use is kept statically, for the notification and the
 * volume keys.
 */
public final class MediaRouterHelper {

    /** The selected remote route, or null while playing locally. */
    public static MediaRouter.RouteInfo mediaInfo;

    final Context context;
    final MediaRouter mediaRouter;
    final MediaRouteButton mediaRouteButton;
    MediaRouterControllerDialog controlDialog;

    public MediaRouterHelper(Context context, MediaRouteButton mediaRouteButton) {
        this.context = context;
        this.mediaRouteButton = mediaRouteButton;
        this.mediaRouter = MediaRouter.getInstance(context);
        final MediaRouteSelector selector = new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .build();
        mediaRouteButton.setRouteSelector(selector);
        mediaRouteButton.setDialogFactory(new RouteDialogFactory(this));
        final MediaRouter.Callback callback = new MediaRouterCallback(this);
        mediaRouter.addCallback(selector, callback);
        mediaRouteButton.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                mediaRouter.addCallback(selector, callback);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                mediaRouter.removeCallback(callback);
            }
        });
    }

    /** Name of the remote route in use, "" when none. */
    public static String getRouteInfo() {
        MediaRouter.RouteInfo route = mediaInfo;
        return route == null || route.getName() == null ? "" : route.getName();
    }

    /** Steps the remote route's volume; false (not handled) while playing locally. */
    public static boolean volumeControl(boolean up) {
        MediaRouter.RouteInfo route = mediaInfo;
        if (route == null) {
            return false;
        }
        route.requestUpdateVolume(up ? 1 : -1);
        return true;
    }

    /** Switches the player to the route, or back to local play when router or route is null. */
    void setRoute(MediaRouter router, MediaRouter.RouteInfo route) {
        BeatApp.getInstance().getPlayerService(new RouteConnectListener(this, router, route));
    }

    void refreshMediaRouteButton() {
        mediaRouteButton.refreshDrawableState();
    }

    /** Controller of the connected route, themed by the caller's context. */
    final class MediaRouterControllerDialog extends MediaRouteControllerDialog {
        MediaRouterControllerDialog(Context context) {
            super(context);
        }
    }
}
