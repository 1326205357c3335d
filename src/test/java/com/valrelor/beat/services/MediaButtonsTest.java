package com.valrelor.beat.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.valrelor.beat.BeatApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Headset presses inside the 500 ms window become player service commands. */
@RunWith(RobolectricTestRunner.class)
public class MediaButtonsTest {

    private static String press(int keyCode, int times) {
        BeatApp app = BeatApp.getInstance();
        MediaButtonIntentReceiver receiver = new MediaButtonIntentReceiver();
        for (int i = 0; i < times; i++) {
            receiver.onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
            receiver.onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode)));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) {
            return null;
        }
        assertEquals(BeatPlaybackService.class.getName(), started.getComponent().getClassName());
        return started.getAction();
    }

    @Test
    public void pressesMapToToggleNextPrevious() {
        shadowOf(BeatApp.getInstance()).clearStartedServices();
        assertEquals("com.valrelor.beat.playservicecmd.togglepause", press(KeyEvent.KEYCODE_HEADSETHOOK, 1));
        assertEquals("com.valrelor.beat.playservicecmd.next", press(KeyEvent.KEYCODE_HEADSETHOOK, 2));
        assertEquals("com.valrelor.beat.playservicecmd.previous", press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 3));
        assertEquals("com.valrelor.beat.playservicecmd.next", press(KeyEvent.KEYCODE_MEDIA_NEXT, 1));
        assertEquals("com.valrelor.beat.playservicecmd.pause", press(KeyEvent.KEYCODE_MEDIA_STOP, 1));
        assertNull("four presses send nothing", press(KeyEvent.KEYCODE_HEADSETHOOK, 4));
        assertEquals("com.valrelor.beat.playservicecmd.next", press(KeyEvent.KEYCODE_MEDIA_NEXT, 2));
        assertEquals("a double next key skips twice", "com.valrelor.beat.playservicecmd.next",
                shadowOf(BeatApp.getInstance()).getNextStartedService().getAction());
    }
}
