package com.valrelor.beat.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/**
 * Job 29: the floating play-head window shows over other apps while the app is in the background
 * and playing, and goes away on a pause.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayHeadTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void windowFollowsBackgroundAndPlayState() throws Exception {
        PlayerBinding.bind();
        TestApp.signIn("rin@example.com", "secret5");
        // the user turns the play-head on in the settings (it is off by default)
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit()
                .putBoolean("playhead_hide_outside", false).commit();
        ServiceController<PlayHeadService> controller = Robolectric.buildService(PlayHeadService.class).create();
        PlayHeadService service = controller.get();
        try {
            // a playing context with a loaded track
            PlaybackServiceTest.TestPlayContext context = new PlaybackServiceTest.TestPlayContext(
                    Arrays.asList(1L, 2L), File.createTempFile("track", ".mp3").getAbsolutePath());
            context.getCurrentPlayable(new IBeatPlayContext.PlayableResultCallback() {
                @Override public void onResult(IBeatPlayable playable) { }
                @Override public void onError(Throwable throwable) { }
            });
            EventBus.getDefault().post(new Events.PlayStateChangeEvent(context, true, 1000, 0));
            idle(100);
            assertFalse("shown over the app itself", service.playhead.isAttached());

            EventBus.getDefault().post(new Events.BeatBeginBackgroundEvent(NowPlayingActivity.class));
            idle(600);
            assertTrue("not shown in the background", service.playhead.isAttached());
            EventBus.getDefault().post(new Events.PlayStateChangeEvent(context, false, 1000, 0));
            idle(1000);
            assertFalse("shown while paused", service.playhead.isAttached());
        } finally {
            controller.destroy();
        }
    }
}
