package com.valrelor.beat.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.SyncPlayActivity;
import com.valrelor.beat.activities.musicinfo.MixInfoActivity;
import com.valrelor.beat.api.model.Mix;
import com.valrelor.beat.api.model.SyncPlayChannel;
import com.valrelor.beat.api.model.SyncPlayListener;
import com.valrelor.beat.api.services.SyncPlayService;
import com.valrelor.beat.net.SignedIn;
import com.valrelor.beat.net.error.HttpException;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.MixResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.services.IBeatPlayContext;
import com.valrelor.beat.services.PlayerBinding;
import com.valrelor.beat.services.SyncPlayHostService;
import com.valrelor.beat.services.impl.context.SyncPlayContext;

import de.greenrobot.event.EventBus;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * The mix screen's sync-play buttons start and stop hosting the mix's channel; a friend
 * who joins it hears the host's track. One test JVM holds one session, so each user acts while the
 * other's device only reads: the friend joins before the host plays, and watches the end alone.
 */
@RunWith(RobolectricTestRunner.class)
public class ListenTogetherTest {
    private MixInfoFragment page;
    private SyncPlayChannel channel;
    private IntentServiceController<SyncPlayHostService> host;
    private Thread worker;

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    private static Intent hostIntent(Intent service) {
        return service != null && SyncPlayHostService.class.getName().equals(service.getComponent().getClassName()) ? service : null;
    }

    /** Switches the signed-in user as logout then login would; logout also drops the cached listening points. */
    private static void signIn(String email, String password) throws Exception {
        SignedIn.as(email, password);
        SyncPlayService.clearPointCache();
    }

    /** Mina makes a mix, opens it and presses start; the system then runs the host service it was asked for. */
    private void startHosting(String name, String... trackIds) throws Exception {
        signIn("mina@example.com", "secret1");
        final BeatApp app = BeatApp.getInstance();
        UserContent me = UserResolver.i(app).getCurrentUser();
        final Object[] made = new Object[2];
        Mix mine = Mix.createNewMix(me);
        mine.setName(name);
        MixResolver.i(app).createMix(new MixContent(mine, me, 1, null, null), new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override public void onSuccess(Object result) { made[0] = result; }
            @Override public void onError(Throwable e) { made[0] = e; }
        });
        assertTrue(String.valueOf(TestApp.waitFor(() -> made[0], 10000)), made[0] instanceof MixContent);
        final MixContent mix = (MixContent) made[0];
        MixResolver.i(app).addTracks(mix.getId(), Arrays.asList(trackIds), new BaseResolver.AddRemoveTracksResultHandler<Object>() {
            @Override public void onSuccess(int count, Object result) { made[1] = count; }
            @Override public void onError(Throwable e) { made[1] = e; }
        });
        assertEquals(trackIds.length, TestApp.waitFor(() -> made[1], 10000));

        final MixInfoActivity screen = Robolectric.buildActivity(MixInfoActivity.class,
                MixInfoActivity.Companion.createIntent(app, mix, 0, null)).setup().get();
        page = (MixInfoFragment) TestApp.waitFor(() -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (f instanceof MixInfoFragment && ((MixInfoFragment) f).getAdapter() != null) return f;
            }
            return null;
        }, 15000);
        assertNotNull("no mix page", page);
        page.getView().findViewById(R.id.btn_start_syncplay).performClick();
        final Intent start = TestApp.waitFor(() -> hostIntent(shadowOf(app).getNextStartedService()), 10000);
        assertNotNull("start hosts nothing", start);
        channel = start.getParcelableExtra("channel");
        assertEquals(mix.getId(), channel.getMixId());
        SyncPlayChannel held = new SyncPlayService(app).getChannel(channel.getId()).get(10, TimeUnit.SECONDS);
        assertEquals(me.getUserId(), held.getHostId());
        assertEquals(mix.getId(), held.getMixId());

        host = Robolectric.buildIntentService(SyncPlayHostService.class, start).create();
        final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        worker = new Thread(() -> {
            try {
                handle.invoke(host.get(), start);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        assertEquals(Boolean.TRUE, TestApp.waitFor(SyncPlayHostService::isSyncPlayHost, 5000));
        assertEquals(channel.getId(), SyncPlayHostService.getCurrentSyncPlayChannel());
    }

    /** Stop on the mix screen stops the service; its loop ends and the channel is no longer held here. */
    private void stopHosting() throws Exception {
        page.getView().findViewById(R.id.btn_syncplay_exit).performClick();
        assertNotNull("stop ends nothing", hostIntent(shadowOf(BeatApp.getInstance()).getNextStoppedService()));
        host.destroy();
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertFalse(SyncPlayHostService.isSyncPlayHost());
    }

    /** The first context that the player plays a track in, with that track's id. */
    public static final class FirstPlay {
        volatile IBeatPlayContext context;
        volatile String trackId;

        public void onEvent(Events.PlayerServiceIntent e) throws Exception {
            IBeatPlayContext now = BeatApp.getInstance().getPlayerServiceSync().getPlayContext();
            if (context == null && e.getIntent().getBooleanExtra("playing", false)) {
                trackId = e.getIntent().getStringExtra("playableId");
                context = now;
            }
        }
    }

    @Test
    public void aFriendWhoJoinsHearsTheHostsTrack() throws Exception {
        PlayerBinding.bind();
        startHosting("Sunday drive", "000000000000000000000000005001");

        // Tae, invited, opens the channel from the invitation while the host has not played yet
        signIn("tae@example.com", "secret4");
        BeatApp app = BeatApp.getInstance();
        assertNotNull(new SyncPlayService(app).getToken(channel.getId(), "1004").get(10, TimeUnit.SECONDS));
        ActivityController<SyncPlayActivity> friend = Robolectric.buildActivity(SyncPlayActivity.class,
                SyncPlayActivity.createIntent(app, channel.getId())).setup();
        final TextView hostName = friend.get().findViewById(R.id.txt_host);
        assertEquals("Mina", TestApp.waitFor(() -> "Mina".equals(hostName.getText().toString()) ? "Mina" : null, 10000));

        // back on Mina's phone: she plays the mix from its screen
        signIn("mina@example.com", "secret1");
        FirstPlay heard = new FirstPlay();
        EventBus.getDefault().register(heard);
        PlayerBinding.hold = true; // the host's track plays on till the channel is read, however slow the machine
        try {
            RecyclerView list = page.getRvTracks();
            list.measure(0, 0);
            list.layout(0, 0, 480, 2000);
            list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.track_basic_layout).performClick();
            SyncPlayService service = new SyncPlayService(app);
            SyncPlayChannel playing = TestApp.waitFor(() -> {
                SyncPlayChannel c = service.getChannel(channel.getId()).get(10, TimeUnit.SECONDS);
                return "playing".equals(c.getState()) && heard.context != null ? c : null;
            }, 30000);
            assertNotNull("the host never played to its friend", playing);
            assertEquals("000000000000000000000000005001", playing.getTrackId());
            SyncPlayListener tae = null;
            for (SyncPlayListener l : playing.getListeners()) {
                tae = "1004".equals(l.getId()) ? l : tae;
            }
            assertEquals("000000000000000000000000005001", tae.getTrackId());
            // the host's player waited for its friend: the first play is the host's track in the
            // channel's context
            assertTrue("the host played first in " + heard.context, heard.context instanceof SyncPlayContext);
            assertEquals(channel.getId(), heard.context.getContextId());
            assertEquals("000000000000000000000000005001", heard.trackId);
            TextView title = friend.get().findViewById(R.id.txt_title);
            assertEquals("Evening Ferry", title.getText().toString());
        } finally {
            PlayerBinding.hold = false;
            EventBus.getDefault().unregister(heard);
            friend.get().finish();
            friend.pause().stop().destroy();
            stopHosting();
        }
    }

    @Test
    public void stopEndsTheChannelForItsListeners() throws Exception {
        startHosting("Quiet hour", "000000000000000000000000005001");
        stopHosting();

        // Tae, invited, polls as its listener screen does: served at first, then told the channel is gone
        signIn("tae@example.com", "secret4");
        SyncPlayService service = new SyncPlayService(BeatApp.getInstance());
        assertNotNull(service.getToken(channel.getId(), "1004").get(10, TimeUnit.SECONDS));
        Throwable ended = TestApp.waitFor(() -> {
            try {
                service.getChannel(channel.getId()).get(10, TimeUnit.SECONDS);
                return null;
            } catch (ExecutionException e) {
                return e.getCause();
            }
        }, 15000);
        assertTrue(String.valueOf(ended), ended instanceof HttpException);
        assertEquals(403, ((HttpException) ended).statusCode);
    }
}
