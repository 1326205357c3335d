package com.valrelor.beat.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.NowPlayingActivity;
import com.valrelor.beat.services.impl.context.RemoteListPlayContext;
import com.valrelor.beat.widgets.playhead.AnimatedCoverView;
import com.valrelor.beat.widgets.playhead.PlayHeadWindow;

import de.greenrobot.event.EventBus;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The floating play-head window shows over other apps while the app is in the background
 * and playing, and goes away on a pause.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayHeadTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    /** Rin is signed in and turns the play-head on in the settings (it is off by default); its service starts. */
    private static ServiceController<PlayHeadService> playHeadOn() throws Exception {
        PlayerBinding.bind();
        TestApp.signIn("rin@example.com", "secret5");
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit()
                .putBoolean("playhead_hide_outside", false).commit();
        return Robolectric.buildService(PlayHeadService.class).create();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void windowFollowsBackgroundAndPlayState() throws Exception {
        ServiceController<PlayHeadService> controller = playHeadOn();
        PlayHeadService service = controller.get();
        try {
            PlaybackServiceTest.TestPlayContext context = loadedContext();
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

    /** A shown window takes events, again after a hide; a discarded one leaves the event bus. */
    @Test
    public void discardedWindowLeavesTheEventBus() throws Exception {
        ServiceController<PlayHeadService> controller = playHeadOn();
        PlayHeadWindow window = controller.get().playhead;
        EventBus.getDefault().post(new Events.PlayStateChangeEvent(loadedContext(), true, 1000, 0));
        EventBus.getDefault().post(new Events.BeatBeginBackgroundEvent(NowPlayingActivity.class));
        idle(600);
        assertTrue(window.isAttached());
        assertTrue("a shown window takes no events", EventBus.getDefault().isRegistered(window));
        EventBus.getDefault().post(new Events.PlayHeadHideEvent(true));
        idle(1000);
        EventBus.getDefault().post(new Events.PlayHeadShowEvent());
        idle(100);
        assertTrue(window.isAttached());
        assertTrue("a window shown again takes no events", EventBus.getDefault().isRegistered(window));

        controller.destroy();
        idle(1000);
        assertFalse(window.isAttached());
        assertFalse("a discarded window still takes events", EventBus.getDefault().isRegistered(window));
    }

    /** A play context with a loaded track. */
    private static PlaybackServiceTest.TestPlayContext loadedContext() throws Exception {
        PlaybackServiceTest.TestPlayContext context = new PlaybackServiceTest.TestPlayContext(
                Arrays.asList(1L, 2L), File.createTempFile("track", ".mp3").getAbsolutePath());
        context.getCurrentPlayable(new IBeatPlayContext.PlayableResultCallback() {
            @Override public void onResult(IBeatPlayable playable) { }
            @Override public void onError(Throwable throwable) { }
        });
        return context;
    }

    /** A fast fling up and to the right (about 135 degrees) slides the resting head up, not down. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void flingUpAndRightSlidesTheHeadUp() throws Exception {
        ServiceController<PlayHeadService> controller = playHeadOn();
        PlayHeadWindow window = controller.get().playhead;
        try {
            PlaybackServiceTest.TestPlayContext context = loadedContext();
            EventBus.getDefault().post(new Events.PlayStateChangeEvent(context, true, 1000, 0));
            EventBus.getDefault().post(new Events.BeatBeginBackgroundEvent(NowPlayingActivity.class));
            idle(600);
            assertTrue(window.isAttached());
            int restingY = window.params.y;

            View bubble = window.findViewById(R.id.playhead_handle);
            int[] at = new int[2];
            bubble.getLocationInWindow(at);
            float x = at[0] + bubble.getWidth() / 2f, y = at[1] + bubble.getHeight() / 2f;
            long now = SystemClock.uptimeMillis();
            window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            window.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x + 12, y - 12, 0));
            window.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x + 120, y - 120, 0));
            idle(700);
            assertTrue("the head went to y " + window.params.y + " from " + restingY, window.params.y < restingY / 2);
            // paused, the window fades out before the service goes, so no fade runs into the next test
            EventBus.getDefault().post(new Events.PlayStateChangeEvent(context, false, 1000, 0));
            idle(1000);
        } finally {
            controller.destroy();
        }
    }

    private static void tap(View window, View target) {
        int[] at = new int[2];
        target.getLocationInWindow(at);
        float x = at[0] + target.getWidth() / 2f, y = at[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
    }

    /**
     * With a server track playing and the app in the background, a tap on the bubble opens
     * the wide bar with the track's title and artist, and its next button skips to the next track.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bubbleTapOpensWideBarWithTrackAndControls() throws Exception {
        ServiceController<PlayHeadService> controller = playHeadOn();
        final PlayHeadWindow window = controller.get().playhead;
        try {
            final IBeatPlayerService player = PlayerBinding.player();
            // the ~2 s stand-in track stands still while the bar is looked at, however slow the machine
            PlayerBinding.hold = true;
            EventBus.getDefault().post(new Events.RequestPlayEvent(new RemoteListPlayContext("recent",
                    new ArrayList<String>(Arrays.asList("000000000000000000000000005007", "000000000000000000000000005008")), 0)));
            assertTrue("the track never plays", TestApp.waitFor(new Callable<Boolean>() {
                @Override public Boolean call() throws Exception {
                    return player.isPlaying();
                }
            }, 15000));
            EventBus.getDefault().post(new Events.BeatBeginBackgroundEvent(NowPlayingActivity.class));
            idle(600);
            assertTrue(window.isAttached());

            View bubble = window.findViewById(R.id.playhead_handle);
            tap(window, bubble);
            final TextView title = (TextView) window.findViewById(R.id.text_title);
            TextView artist = (TextView) window.findViewById(R.id.text_artist);
            draw(window, "target/playhead-wide.png");
            assertEquals("Letters to Spring", title.getText().toString());
            assertTrue("title has no room", title.isShown() && title.getWidth() > 0);
            assertEquals("Mina Seo", artist.getText().toString());
            assertTrue("artist has no room", artist.isShown() && artist.getWidth() > 0);

            View next = window.findViewById(R.id.btn_playhead_next);
            assertTrue("next has no room", next.isShown() && next.getWidth() > 0);
            int[] nextAt = new int[2], bubbleAt = new int[2];
            next.getLocationInWindow(nextAt);
            bubble.getLocationInWindow(bubbleAt);
            assertTrue("next lies under the bubble", nextAt[0] + next.getWidth() <= bubbleAt[0]);
            tap(window, next);
            assertTrue("next does not skip", TestApp.waitFor(new Callable<Boolean>() {
                @Override public Boolean call() {
                    return "Cherry Blossom Road".equals(title.getText().toString());
                }
            }, 5000));
        } finally {
            PlayerBinding.player().clearPlayContext(); // the list ends here, so no queue end of it starts autoplay radio in the next test
            controller.destroy();
        }
    }

    private static void draw(View window, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFFFFFFFF);
        canvas.translate(360 - window.getWidth(), 640 - 120);
        window.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A cover view given its image and no animation is made, with its action view on top. */
    @Test
    public void coverViewWithoutAnimationIsMade() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.acv_image, "@drawable/btn_play").build();
        AnimatedCoverView cover = new AnimatedCoverView(BeatApp.getInstance(), attrs);
        assertEquals(1, cover.getChildCount());
    }
}
