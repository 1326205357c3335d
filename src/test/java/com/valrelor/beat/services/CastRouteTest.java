package com.valrelor.beat.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.app.MediaRouteChooserDialog;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteDescriptor;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouteProviderDescriptor;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.NowPlayingActivity;
import com.valrelor.beat.helpers.MediaRouterHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * No Cast device can be had, so a route provider here publishes one remote-playback
 * route, as a receiver on the network would. The radio's now-playing screen holds the route
 * button; its chooser lists the route and picking it hands the route to the player, which builds
 * and connects its Cast client. The connection fails, so the route is dropped, the route button
 * is idle again, and the radio goes on on the device, with no cast line in its notification.
 */
@RunWith(RobolectricTestRunner.class)
public class CastRouteTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    /** Publishes one remote-playback route named "Living room". */
    static final class OneReceiver extends MediaRouteProvider {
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
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void theNowPlayingRouteButtonPicksAReceiver() throws Exception {
        final BeatPlaybackService player = PlayerBinding.bind();
        NowPlayingActivity screen = PlayerBinding.radioOnNowPlaying(player);
        BeatApp app = BeatApp.getInstance();
        idle();
        MediaRouteButton button = screen.findViewById(R.id.btn_media_route);
        MediaRouter.getInstance(screen).addProvider(new OneReceiver(screen));
        idle();

        assertTrue(button.performClick());
        idle();
        Dialog chooser = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            chooser = shown instanceof MediaRouteChooserDialog ? shown : chooser;
        }
        assertNotNull("the route button shows no chooser", chooser);
        ListView routes = chooser.findViewById(android.support.v7.mediarouter.R.id.mr_chooser_list);
        View living = null;
        for (int i = 0; i < routes.getChildCount(); i++) {
            TextView name = routes.getChildAt(i).findViewById(android.support.v7.mediarouter.R.id.mr_chooser_route_name);
            living = "Living room".equals(name.getText().toString()) ? routes.getChildAt(i) : living;
        }
        assertNotNull("the chooser lists no receiver", living);
        routes.performItemClick(living, routes.indexOfChild(living), 0);
        idle();
        assertNotNull("no Cast client built", player.castApiClient);
        // the client connects off the main thread; its failure comes back to the main looper
        for (int i = 0; i < 100 && player.remotePlay; i++) {
            Thread.sleep(20);
            idle();
        }
        assertFalse("playback did not fall back to the device", player.remotePlay);
        assertEquals("", MediaRouterHelper.getRouteInfo());
        // the route button is idle again and opens the chooser, not "Stop casting"
        assertFalse("the route button still shows connected",
                java.util.Arrays.stream(button.getDrawableState()).anyMatch(s -> s == android.R.attr.state_checked));
        assertTrue(button.performClick());
        idle();
        // a preview's end may show the radio's own dialogs (ad forecast, unlock) after the new chooser
        Dialog next = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            next = shown instanceof MediaRouteChooserDialog && shown != chooser && shown.isShowing() ? shown : next;
        }
        Dialog latest = ShadowDialog.getLatestDialog();
        assertNotNull("the route button opens no chooser, the latest dialog is " + (latest == null ? "none"
                : latest.getClass().getName() + (latest == chooser ? " (the first chooser)" : "")
                + (latest.isShowing() ? ", showing" : ", not showing")), next);
        // the radio goes on on the device to its next track, whose notification claims no cast
        final IBeatPlayable first = player.currentPlayable;
        assertNotNull("the radio did not go on", TestApp.waitFor(
                () -> player.isPlaying() && player.currentPlayable != first ? player.currentPlayable : null, 30000));
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        View content = shown.contentView.apply(app, new FrameLayout(app));
        assertEquals(View.GONE, content.findViewById(R.id.txt_noti_cast).getVisibility());

        // the screen turns while its chooser is open: the screen comes back with the chooser
        Bundle state = new Bundle();
        android.app.Instrumentation turn = new android.app.Instrumentation();
        turn.callActivityOnPause(screen);
        turn.callActivityOnSaveInstanceState(screen, state);
        turn.callActivityOnStop(screen);
        turn.callActivityOnDestroy(screen);
        screen.getWindowManager().removeViewImmediate(screen.getWindow().getDecorView());
        Robolectric.buildActivity(NowPlayingActivity.class, screen.getIntent()).setup(state);
        idle();
        Dialog turned = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            turned = d instanceof MediaRouteChooserDialog && d != next && d.isShowing() ? d : turned;
        }
        assertNotNull("the turned screen shows no chooser", turned);
    }
}
