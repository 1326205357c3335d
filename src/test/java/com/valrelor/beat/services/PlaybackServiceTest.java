package com.valrelor.beat.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.valrelor.beat.Events;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.helpers.PlayerServiceHelper;
import com.valrelor.beat.match.LocalTrack;
import com.valrelor.beat.services.impl.AbstractBeatPlayContext;
import com.valrelor.beat.services.impl.LocalBeatPlayerServiceImpl;
import com.valrelor.beat.services.impl.LocalPlayableTrack;
import com.valrelor.beat.services.impl.context.RemoteListPlayContext;

import de.greenrobot.event.EventBus;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The playback service walks a play context's queue: each playable is loaded into the project's
 * own player; here each file holds no MP3 frame, so it ends at once and the service goes on to
 * the next until the queue ends, reporting every step as a player state intent.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    @Test
    public void queueOfUnplayableTracksEndsStopped() throws Exception {
        // played time, as the decoder reports it, per day and in total
        int total = BeatPlaybackService.getPlayedTime();
        PlayerServiceHelper.accPlayedTime(30);
        PlayerServiceHelper.accPlayedTime(12);
        assertEquals(total + 42, BeatPlaybackService.getPlayedTime());
        assertEquals(42, BeatPlaybackService.getTodayPlayedTime());

        File audio = File.createTempFile("track", ".mp3");
        try (FileOutputStream out = new FileOutputStream(audio)) {
            out.write(new byte[1024]);
        }
        BeatPlaybackService service = Robolectric.buildService(BeatPlaybackService.class).create().get();
        IBeatPlayerService player = ((LocalBeatPlayerServiceImpl.LocalBinder) service.onBind(new Intent())).impl;

        IntentRecorder subscriber = new IntentRecorder();
        List<String> actions = subscriber.actions;
        EventBus.getDefault().register(subscriber);
        try {
            TestPlayContext context = new TestPlayContext(Arrays.asList(1L, 2L), audio.getAbsolutePath());
            player.setPlayContext(context);
            player.play();

            long end = System.currentTimeMillis() + 20000;
            while (!actions.contains("com.valrelor.beat.queueend") && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            System.out.println("[playback] player intents: " + actions);
            assertTrue("queue end not reported", actions.contains("com.valrelor.beat.queueend"));
            assertTrue(actions.contains("com.valrelor.beat.preparechanged"));
            assertTrue(player.isStopped());
            assertNotNull(player.getCurrentPlayable());
            assertEquals(2L, player.getCurrentPlayable().getPlayableId());
            assertEquals(context, player.getPlayContext());
        } finally {
            EventBus.getDefault().unregister(subscriber);
            audio.delete();
        }
    }

    /** A track that the server can't give is retried a few times, then the player stops instead of waiting forever. */
    @Test
    public void trackThatCannotBeLookedUpStopsThePlayer() throws Exception {
        BeatPlaybackService service = Robolectric.buildService(BeatPlaybackService.class).create().get();
        IBeatPlayerService player = ((LocalBeatPlayerServiceImpl.LocalBinder) service.onBind(new Intent())).impl;

        IntentRecorder subscriber = new IntentRecorder();
        List<String> actions = subscriber.actions;
        player.setPlayContext(new RemoteListPlayContext("list", new ArrayList<String>(Arrays.asList("no-such-track")), 0));
        EventBus.getDefault().register(subscriber);
        try {
            player.play();
            long end = System.currentTimeMillis() + 30000;
            while (!actions.contains("com.valrelor.beat.playstatechanged") && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // past each 1 s retry
                Thread.sleep(20);
            }
            assertTrue("the player waits forever for the track", actions.contains("com.valrelor.beat.playstatechanged"));
            assertTrue(player.isStopped());
        } finally {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    /** Records the player state intents that the service posts. */
    public static final class IntentRecorder {
        final List<String> actions = Collections.synchronizedList(new ArrayList<String>());

        public void onEvent(Events.PlayerServiceIntent event) {
            actions.add(event.getIntent().getAction());
        }
    }

    /** A fixed list of local files. */
    static final class TestPlayContext extends AbstractBeatPlayContext<String, Long> {
        private final String path;

        TestPlayContext(List<Long> ids, String path) {
            super("test", new ArrayList<Long>(ids), 0);
            this.path = path;
        }

        @Override
        protected void getPlayable(Long id, PlayableResultCallback handler) {
            LocalTrack track = new LocalTrack();
            track.id = id;
            track.title = "track " + id;
            track.uri = path;
            track.duration = 1000;
            handler.onResult(new LocalPlayableTrack(track));
        }

        @Override
        protected void readContextIdFromParcel(Parcel in) {
        }

        @Override
        protected void writeContextIdToParcel(Parcel dest) {
        }

        @Override
        protected void writePlayableIdsToParcel(Parcel dest) {
        }

        @Override
        protected List<Long> readPlayableIdsFromParcel(Parcel in) {
            return new ArrayList<Long>();
        }

        @Override
        protected void writeCurrentPlayableId(Parcel dest) {
        }

        @Override
        protected void readCurrentPlayableIdFromParcel(Parcel in) {
        }

        @Override
        public Intent getIntent() {
            return new Intent();
        }

        @Override
        public boolean equalsFromStringId(String stringContextId) {
            return "test".equals(stringContextId);
        }
    }
}
