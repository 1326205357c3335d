package com.valrelor.beat.services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.NowPlayingActivity;

import de.greenrobot.event.EventBus;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/**
 * With the app in the background and playing, a show soon after a hide keeps the
 * play-head window.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayHeadWindowTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void showAfterHideKeepsTheWindow() throws Exception {
        // frames wait for the clock, so the 400 ms fade-out takes 400 ms
        ShadowChoreographer.setPaused(true);
        PlayerBinding.bind();
        TestApp.signIn("rin@example.com", "secret5");
        BeatApp app = BeatApp.getInstance();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("playhead_hide_outside", false).commit();
        // started as HomeActivity starts it
        ServiceController<PlayHeadService> controller = Robolectric.buildService(PlayHeadService.class,
                new Intent(app, PlayHeadService.class)).create().startCommand(0, 1);
        PlayHeadService service = controller.get();
        try {
            PlaybackServiceTest.TestPlayContext context = new PlaybackServiceTest.TestPlayContext(
                    Arrays.asList(1L), File.createTempFile("track", ".mp3").getAbsolutePath());
            context.getCurrentPlayable(new IBeatPlayContext.PlayableResultCallback() {
                @Override public void onResult(IBeatPlayable playable) { }
                @Override public void onError(Throwable throwable) { }
            });
            EventBus.getDefault().post(new Events.PlayStateChangeEvent(context, true, 1000, 0));
            EventBus.getDefault().post(new Events.BeatBeginBackgroundEvent(NowPlayingActivity.class));
            idle(600);
            assertTrue(service.playhead.isAttached());

            for (long gap : new long[] {100, 1000}) {
                EventBus.getDefault().post(new Events.PlayHeadHideEvent(true));
                idle(gap);
                EventBus.getDefault().post(new Events.PlayHeadShowEvent());
                // the fade's frames run as the clock steps
                for (int step = 0; step < 12; step++) {
                    idle(100);
                }
                assertTrue("gone after a show " + gap + " ms after a hide", service.playhead.isAttached());
            }
        } finally {
            controller.destroy();
        }
    }
}
