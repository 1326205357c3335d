package com.valrelor.beat.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.net.SignedIn;
import com.valrelor.beat.api.model.SyncPlayChannel;
import com.valrelor.beat.api.model.SyncPlayListener;
import com.valrelor.beat.api.services.SyncPlayService;
import com.valrelor.beat.services.IBeatPlayContext;
import com.valrelor.beat.services.IBeatPlayable;
import com.valrelor.beat.services.impl.context.SyncPlayContext;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/** Jobs 75/76: the host drives a sync-play channel; a listener joins, gets its token and leaves. */
@RunWith(RobolectricTestRunner.class)
public class SyncPlayTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    @Test
    public void hostPublishesStateAndOnlyTheHostMayChangeIt() throws Exception {
        SignedIn.as("sora@example.com", "secret3");
        SyncPlayService service = new SyncPlayService(BeatApp.getInstance());
        SyncPlayChannel channel = service.getChannel("1003").get(10, TimeUnit.SECONDS);
        assertEquals("1003", channel.getHostId());
        channel.setState(SyncPlayService.State.playing.toString());
        channel.setTrackId("5001");
        channel.setNextTrackId("5002");
        channel.setPosition(1200);
        SyncPlayChannel updated = service.updateState(channel).get(10, TimeUnit.SECONDS);
        assertEquals("playing", updated.getState());
        assertEquals("5001", updated.getTrackId());
        assertEquals("5002", updated.getNextTrackId());
        assertEquals(1200, updated.getPosition());

        SignedIn.as("tae@example.com", "secret4");
        try {
            new SyncPlayService(BeatApp.getInstance()).updateState(channel).get(10, TimeUnit.SECONDS);
            throw new AssertionError("a listener changed the host's channel");
        } catch (ExecutionException expected) {
        }
    }

    @Test
    public void listenerReportsStateAndPlaysWithItsSyncToken() throws Exception {
        SignedIn.as("tae@example.com", "secret4");
        SyncPlayService service = new SyncPlayService(BeatApp.getInstance());
        // the invite puts the listener on the channel; it finds itself there as SyncPlayActivity does
        assertNotNull(service.getToken("1002", "1004").get(10, TimeUnit.SECONDS));
        SyncPlayChannel channel = service.getChannel("1002").get(10, TimeUnit.SECONDS);
        SyncPlayListener me = null;
        for (SyncPlayListener candidate : channel.getListeners()) {
            if (candidate.getId().equals("1004")) {
                me = candidate;
            }
        }
        assertNotNull(me);
        me.setState(SyncPlayService.State.prepared.toString());
        me.setTrackId("5003");
        SyncPlayChannel seen = service.updateState(channel, me).get(10, TimeUnit.SECONDS);
        SyncPlayListener listed = seen.getListeners().get(0);
        assertEquals("prepared", listed.getState());
        assertEquals("5003", listed.getTrackId());

        final String token = service.getToken("1002", "5003").get(10, TimeUnit.SECONDS);
        assertNotNull(token);
        final IBeatPlayable[] playable = new IBeatPlayable[1];
        new ListenerContext("1002").fetch("5003", new IBeatPlayContext.PlayableResultCallback() {
            @Override public void onResult(IBeatPlayable p) { playable[0] = p; }
            @Override public void onError(Throwable throwable) { throw new AssertionError(throwable); }
        });
        TestApp.waitFor(new Callable<Object>() {
            @Override public Object call() { return playable[0]; }
        }, 10000);
        assertNotNull("no playable for the sync track", playable[0]);
        assertTrue(playable[0].getAudioUrl(), playable[0].getAudioUrl().endsWith("/?token=" + token));

        assertTrue(service.leaveChannel("1002", "1004").get(10, TimeUnit.SECONDS));
    }

    /** Reaches the context's own track lookup, as the player does. */
    static final class ListenerContext extends SyncPlayContext {
        ListenerContext(String channelId) {
            super(channelId, Arrays.asList("5003"), 0);
        }

        void fetch(String trackId, IBeatPlayContext.PlayableResultCallback callback) {
            getPlayable(trackId, callback);
        }
    }
}
