package com.valrelor.beat.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.musicinfo.AlbumInfoActivity;
import com.valrelor.beat.api.services.SyncPlayService;
import com.valrelor.beat.services.impl.context.RemoteAlbumPlayContext;

import de.greenrobot.event.EventBus;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * An album started from its page streams the stand-in server's MP3 through the
 * native mpg123 decoder; play/pause holds and resumes it, and it plays through to its second track.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumPlaybackTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    @Test
    public void albumPlaysPausesAndReachesItsSecondTrack() throws Exception {
        PlayerBinding.bind();
        TestApp.signIn("rin@example.com", "secret5");
        SyncPlayService.clearPointCache();
        final IBeatPlayerService player = PlayerBinding.player();
        PlaybackServiceTest.IntentRecorder recorder = new PlaybackServiceTest.IntentRecorder();
        final List<String> actions = recorder.actions;
        EventBus.getDefault().register(recorder);
        try {
            final AlbumInfoActivity page = Robolectric.buildActivity(AlbumInfoActivity.class,
                    AlbumInfoActivity.Companion.createIntent(BeatApp.getInstance(), "4002")).setup().get();
            assertTrue(TestApp.waitFor(new Callable<Boolean>() {
                @Override public Boolean call() { return page.getTracks().size() == 2; }
            }, 15000));
            page.findViewById(R.id.btn_shuffle).performClick();

            assertTrue("the album does not play", TestApp.waitFor(new Callable<Boolean>() {
                @Override public Boolean call() throws Exception { return player.isPlaying() && player.getPosition() > 0; }
            }, 15000));
            assertTrue(player.getPlayContext() instanceof RemoteAlbumPlayContext);
            final String first = player.getCurrentPlayable().getTrackId();

            EventBus.getDefault().post(new Events.PlayerControlEvent(0));
            TestApp.waitFor(new Callable<Boolean>() {
                @Override public Boolean call() { return false; }
            }, 3000);
            assertFalse("still playing after pause", player.isPlaying());
            assertEquals("the paused track ran on", first, player.getCurrentPlayable().getTrackId());

            EventBus.getDefault().post(new Events.PlayerControlEvent(0));
            assertTrue("the second track does not play", TestApp.waitFor(new Callable<Boolean>() {
                @Override public Boolean call() throws Exception {
                    return player.isPlaying() && !first.equals(player.getCurrentPlayable().getTrackId())
                            && player.getPosition() > 0;
                }
            }, 15000));
            assertTrue("queue end not reported", TestApp.waitFor(new Callable<Boolean>() {
                @Override public Boolean call() { return actions.contains("com.valrelor.beat.queueend"); }
            }, 10000));
        } finally {
            EventBus.getDefault().unregister(recorder);
        }
    }
}
