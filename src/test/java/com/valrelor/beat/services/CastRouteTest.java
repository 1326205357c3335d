package com.valrelor.beat.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteDescriptor;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouteProviderDescriptor;
import android.support.v7.media.MediaRouter;
import android.view.ContextThemeWrapper;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.helpers.MediaRouterHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Job 31: no Cast device can be had, so a route provider here publishes one remote-playback
 * route, as a receiver on the network would. Selecting it hands the route to the player, which
 * builds and connects its Cast client; the connection fails, so playback stays on the device
 * while the route's volume still works. Leaving the route ends it.
 */
@RunWith(RobolectricTestRunner.class)
public class CastRouteTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    /** Publishes one remote-playback route named "Living room"; keeps the volume steps asked of it. */
    static final class OneReceiver extends MediaRouteProvider {
        int volumeSteps;

        OneReceiver(Context context) {
            super(context);
            IntentFilter remote = new IntentFilter();
            remote.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
            Bundle extras = new Bundle();
            extras.putString("device", "receiver-1");
            setDescriptor(new MediaRouteProviderDescriptor.Builder()
                    .addRoute(new MediaRouteDescriptor.Builder("receiver-1", "Living room")
                            .addControlFilter(remote).setExtras(extras)
                            .setConnectionState(MediaRouter.RouteInfo.CONNECTION_STATE_CONNECTED)
                            .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE).build())
                    .build());
        }

        @Override
        public RouteController onCreateRouteController(String routeId) {
            return new RouteController() {
                @Override
                public void onUpdateVolume(int delta) {
                    volumeSteps += delta;
                }
            };
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void selectingAReceiverRoutesThePlayer() throws Exception {
        BeatPlaybackService player = PlayerBinding.bind();
        TestApp.signIn("rin@example.com", "secret5");
        Context themed = new ContextThemeWrapper(BeatApp.getInstance(), android.support.v7.appcompat.R.style.Theme_AppCompat);
        new MediaRouterHelper(themed, new MediaRouteButton(themed));
        assertEquals("", MediaRouterHelper.getRouteInfo());
        assertFalse("local play has no remote volume", MediaRouterHelper.volumeControl(true));

        MediaRouter router = MediaRouter.getInstance(themed);
        OneReceiver provider = new OneReceiver(themed);
        router.addProvider(provider);
        idle();
        MediaRouter.RouteInfo receiver = null;
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if ("Living room".equals(route.getName())) {
                receiver = route;
            }
        }
        router.selectRoute(receiver);
        idle();
        assertEquals("Living room", MediaRouterHelper.getRouteInfo());
        assertNotNull("no Cast client built", player.castApiClient);
        // the client connects off the main thread; its failure comes back to the main looper
        for (int i = 0; i < 100 && player.remotePlay; i++) {
            Thread.sleep(20);
            idle();
        }
        assertFalse("playback did not fall back to the device", player.remotePlay);
        assertTrue(MediaRouterHelper.volumeControl(true));
        assertEquals(1, provider.volumeSteps);

        router.selectRoute(router.getDefaultRoute());
        idle();
        assertEquals("", MediaRouterHelper.getRouteInfo());
    }
}
