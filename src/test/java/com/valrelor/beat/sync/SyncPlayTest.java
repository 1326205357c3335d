package com.valrelor.beat.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Intent;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.net.SignedIn;
import com.valrelor.beat.api.model.SyncPlayChannel;
import com.valrelor.beat.api.model.SyncPlayListener;
import com.valrelor.beat.api.services.SyncPlayService;
import com.valrelor.beat.services.IBeatPlayContext;
import com.valrelor.beat.services.IBeatPlayable;
import com.valrelor.beat.services.SyncPlayHostService;
import com.valrelor.beat.services.impl.context.SyncPlayContext;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/** The host drives a sync-play channel and its service watches listeners; a listener joins, gets its token and leaves. */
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
        channel.setTrackId("000000000000000000000000005001");
        channel.setNextTrackId("000000000000000000000000005002");
        channel.setPosition(1200);
        SyncPlayChannel updated = service.updateState(channel).get(10, TimeUnit.SECONDS);
        assertEquals("playing", updated.getState());
        assertEquals("000000000000000000000000005001", updated.getTrackId());
        assertEquals("000000000000000000000000005002", updated.getNextTrackId());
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
        me.setTrackId("000000000000000000000000005003");
        SyncPlayChannel seen = service.updateState(channel, me).get(10, TimeUnit.SECONDS);
        SyncPlayListener listed = seen.getListeners().get(0);
        assertEquals("prepared", listed.getState());
        assertEquals("000000000000000000000000005003", listed.getTrackId());

        final String token = service.getToken("1002", "000000000000000000000000005003").get(10, TimeUnit.SECONDS);
        assertNotNull(token);
        final IBeatPlayable[] playable = new IBeatPlayable[1];
        new ListenerContext("1002").fetch("000000000000000000000000005003", new IBeatPlayContext.PlayableResultCallback() {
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

    @Test
    public void listenerWithoutTokenHearsTheFailure() throws Exception {
        // the track is found, but a signed-out listener gets no sync token
        SignedIn.out();
        final Throwable[] failed = new Throwable[1];
        new ListenerContext("1002").fetch("000000000000000000000000005003", new IBeatPlayContext.PlayableResultCallback() {
            @Override public void onResult(IBeatPlayable p) { throw new AssertionError("played without a token"); }
            @Override public void onError(Throwable throwable) { failed[0] = throwable; }
        });
        assertNotNull("the player waits forever", TestApp.waitFor(new Callable<Object>() {
            @Override public Object call() { return failed[0]; }
        }, 10000));
    }

    @Test
    public void hostServiceWatchesListenersUntilThePlayerStops() throws Exception {
        SignedIn.as("sora@example.com", "secret3");
        final BeatApp app = BeatApp.getInstance();
        final SyncPlayService service = new SyncPlayService(app);
        SyncPlayChannel channel = service.getChannel("1003").get(10, TimeUnit.SECONDS);
        HostEvents subscriber = new HostEvents();
        final List<Object> events = subscriber.events;
        EventBus.getDefault().register(subscriber);
        final Intent start = new Intent(app, SyncPlayHostService.class).putExtra("channel", (android.os.Parcelable) channel);
        final SyncPlayHostService host = Robolectric.buildIntentService(SyncPlayHostService.class, start).create().get();
        final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        final Thread worker = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    handle.invoke(host, start);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        try {
            worker.start();
            assertTrue(TestApp.waitFor(new Callable<Boolean>() {
                @Override public Boolean call() { return SyncPlayHostService.isSyncPlayHost(); }
            }, 5000));
            assertEquals("1003", SyncPlayHostService.getCurrentSyncPlayChannel());

            // a friend joins and gets ready; the host hears it on its next poll
            assertNotNull(service.getToken("1003", "1004").get(10, TimeUnit.SECONDS));
            Events.SyncPlayListenerChangedEvent changed = (Events.SyncPlayListenerChangedEvent) TestApp.waitFor(new Callable<Object>() {
                @Override public Object call() {
                    for (Object e : events) {
                        if (e instanceof Events.SyncPlayListenerChangedEvent) return e;
                    }
                    return null;
                }
            }, 10000);
            assertNotNull("the host never saw its listener", changed);
            assertEquals("1004", changed.listeners.get(0).first);
            assertEquals(SyncPlayService.State.invited, changed.listeners.get(0).second);

            app.sendBroadcast(new Intent("com.valrelor.beat.stopself"));
            assertTrue("the host did not stop with the player", TestApp.waitFor(new Callable<Boolean>() {
                @Override public Boolean call() throws Exception {
                    worker.join(50);
                    return !worker.isAlive();
                }
            }, 10000));
            assertTrue(events.get(events.size() - 1) instanceof Events.StopSyncPlayEvent);
        } finally {
            EventBus.getDefault().unregister(subscriber);
            host.onDestroy();
        }
        assertFalse(SyncPlayHostService.isSyncPlayHost());
    }

    /** Records what the host service posts. */
    public static final class HostEvents {
        final List<Object> events = new CopyOnWriteArrayList<>();

        public void onEvent(Events.SyncPlayListenerChangedEvent e) { events.add(e); }

        public void onEvent(Events.StopSyncPlayEvent e) { events.add(e); }
    }

    /** Reaches the context's own track lookup, as the player does. */
    static final class ListenerContext extends SyncPlayContext {
        ListenerContext(String channelId) {
            super(channelId, Arrays.asList("000000000000000000000000005003"), 0);
        }

        void fetch(String trackId, IBeatPlayContext.PlayableResultCallback callback) {
            getPlayable(trackId, callback);
        }
    }
}
