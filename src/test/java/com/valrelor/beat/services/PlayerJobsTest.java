package com.valrelor.beat.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.NowPlayingActivity;
import com.valrelor.beat.adapters.RadioPagerAdapter;
import com.valrelor.beat.api.services.SyncPlayService;
import com.valrelor.beat.commons.RepeatMode;
import com.valrelor.beat.helpers.NotificationActionReceiver;
import com.valrelor.beat.helpers.RadioHelper;
import com.valrelor.beat.helpers.beans.RadioChannelPlayParameters;
import com.valrelor.beat.home.HomeActivity;
import com.valrelor.beat.services.impl.context.RadioPlayContext;
import com.valrelor.beat.services.impl.context.RemoteListPlayContext;

import de.greenrobot.event.EventBus;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Radio and on-demand play requests as the screens make them, through the bound playback service. */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
    private IBeatPlayerService player;

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    private void signIn(String email, String password) throws Exception {
        PlayerBinding.bind();
        TestApp.signIn(email, password);
        SyncPlayService.clearPointCache();
        player = PlayerBinding.player();
        assertNotNull("the app never connects to the player service", player);
    }

    /** Records the skips that the player reports. */
    public static final class SkipRecorder {
        final List<Events.OnPlayerNext> skips = new ArrayList<Events.OnPlayerNext>();

        public void onEventMainThread(Events.OnPlayerNext e) {
            skips.add(e);
        }
    }

    /** Records what a play request reports back to the screen. */
    static final class Request implements RadioHelper.RadioPlayRequestCallback {
        boolean onRequest;
        boolean cancelled;
        String channelName;

        @Override public boolean isOnRequest() { return onRequest; }
        @Override public void onRequest() { onRequest = true; }
        @Override public void onCancel() { onRequest = false; cancelled = true; }
        @Override public void onComplete() { onRequest = false; }
        @Override public void setChannelName(String name) { channelName = name; }
    }

    /** A session is made, the channel and its first streams load, the service gets the radio context; a push asks for a channel. */
    @Test
    public void playRadioChannel() throws Exception {
        signIn("rin@example.com", "secret5");
        final Request request = new Request();
        RadioHelper.playRadioWithoutUi(new RadioChannelPlayParameters(1, null, -1, null, true, null, false, false), false, request);
        assertTrue(request.isOnRequest());
        // a second tap while loading is dropped
        RadioHelper.playRadioWithoutUi(new RadioChannelPlayParameters(2, null, -1, null, true, null, false, false), false, request);
        Object context = TestApp.waitFor(new Callable<Object>() {
            @Override public Object call() throws Exception {
                return player.getPlayContext() instanceof RadioPlayContext ? player.getPlayContext() : null;
            }
        }, 15000);
        assertNotNull("no radio context reached the player", context);
        assertEquals(1, ((RadioPlayContext) context).radioChannel.getId());
        assertEquals("Indie Afternoon", request.channelName);
        assertFalse(request.cancelled);
        assertEquals(1, BeatApp.getInstance().selectedRadioChannelId);
        assertTrue("no prefetched streams", RadioPagerAdapter.getInstance().getCount() > 0);
        assertNotNull(TestApp.waitFor(new Callable<Object>() {
            @Override public Object call() throws Exception {
                return player.getCurrentPlayable();
            }
        }, 10000));

        // a push asks for an episode of a channel: the home screen is started to play it
        BeatApp app = BeatApp.getInstance();
        shadowOf(app).clearNextStartedActivities();
        new NotificationActionReceiver().onReceive(app, new Intent("com.valrelor.beat.noti.action.play_radio")
                .putExtra("channel_id", "4").putExtra("channel_episode_no", 2));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals("com.valrelor.beat.home.HomeActivity", home.getComponent().getClassName());
        assertEquals("4", home.getStringExtra("channel_id"));
        assertEquals(2, home.getIntExtra("channel_episode_no", -1));
        assertTrue(home.getBooleanExtra("auto_start", false));
        player.clearPlayContext(); // the channel ends with the test, not in a later test's app
    }

    /**
     * On a playing radio channel the voice caption is kept per channel, repeat single is
     * kept across starts, and a skip is counted and reported.
     */
    @Test
    public void playerControlsOnRadio() throws Exception {
        signIn("rin@example.com", "secret5");
        RadioHelper.playRadioWithoutUi(new RadioChannelPlayParameters(2, null, -1, null, true, null, false, false), false, null);
        assertNotNull(waitForContext(RadioPlayContext.class, 15000));
        assertNotNull(TestApp.waitFor(new Callable<Object>() {
            @Override public Object call() throws Exception {
                return player.getCurrentPlayable();
            }
        }, 10000));

        player.setVoiceCaptionEnabled(false);
        assertFalse(player.isVoiceCaptionEnabled());
        player.setVoiceCaptionEnabled(true);
        assertTrue(player.isVoiceCaptionEnabled());

        assertEquals(RepeatMode.SINGLE, RepeatMode.NONE.next().next());
        player.setRepeat(RepeatMode.SINGLE.code);
        assertEquals(RepeatMode.SINGLE.code, player.getRepeat());
        assertEquals(RepeatMode.SINGLE.code, BeatApp.getInstance().getSharedPreferences("hprmode.pref", 0).getInt("prmode", -1));
        player.setRepeat(RepeatMode.NONE.code);

        SkipRecorder listener = new SkipRecorder();
        final List<Events.OnPlayerNext> skips = listener.skips;
        EventBus.getDefault().register(listener);
        try {
            int skipped = BeatPlaybackService.getSkipCount();
            player.nextAnyway();
            assertEquals(skipped + 1, BeatPlaybackService.getSkipCount());
            assertTrue(TestApp.waitFor(new Callable<Boolean>() {
                @Override public Boolean call() { return !skips.isEmpty(); }
            }, 5000));
            assertTrue(skips.get(0).isSkip());
        } finally {
            EventBus.getDefault().unregister(listener);
        }
        player.clearPlayContext(); // the channel ends with the test, not in a later test's app
    }

    private Object waitForContext(final Class<?> type, long millis) throws Exception {
        return TestApp.waitFor(new Callable<Object>() {
            @Override public Object call() throws Exception {
                return type.isInstance(player.getPlayContext()) ? player.getPlayContext() : null;
            }
        }, millis);
    }

    /**
     * An on-demand list streams on listening points (Rin has hearts); each
     * track plays the stand-in server's short MP3 to its end, the queue ends, and autoplay then
     * starts the radio channel that holds the last track.
     */
    @Test
    public void onDemandListStreamsOnPointsThenAutoplaysRadio() throws Exception {
        signIn("rin@example.com", "secret5");
        RemoteListPlayContext list = new RemoteListPlayContext("recent", new ArrayList<String>(Arrays.asList("000000000000000000000000005007", "000000000000000000000000005008")), 0);
        EventBus.getDefault().post(new Events.RequestPlayEvent(list));
        assertNotNull(waitForContext(RemoteListPlayContext.class, 10000));
        RadioPlayContext radio = (RadioPlayContext) waitForContext(RadioPlayContext.class, 20000);
        assertNotNull("autoplay started no radio", radio);
        assertEquals(2, radio.radioChannel.getId());
    }

    /**
     * An on-demand list reaches the player; without rights or points (Tae) the track is
     * not streamed and the related ad channel is started on the home screen instead.
     */
    @Test
    public void onDemandListWithoutRightsGoesToAdChannel() throws Exception {
        signIn("tae@example.com", "secret4");
        shadowOf(BeatApp.getInstance()).clearNextStartedActivities();
        final RemoteListPlayContext list = new RemoteListPlayContext("recent", new ArrayList<String>(Arrays.asList("000000000000000000000000005007", "000000000000000000000000005008")), 0);
        EventBus.getDefault().post(new Events.RequestPlayEvent(list));
        assertNotNull(TestApp.waitFor(new Callable<Object>() {
            @Override public Object call() throws Exception {
                return player.getPlayContext() instanceof RemoteListPlayContext ? player.getPlayContext() : null;
            }
        }, 10000));
        Intent home = TestApp.waitFor(new Callable<Intent>() {
            @Override public Intent call() {
                return shadowOf(BeatApp.getInstance()).getNextStartedActivity();
            }
        }, 15000);
        assertNotNull("no ad channel started", home);
        assertEquals("com.valrelor.beat.home.HomeActivity", home.getComponent().getClassName());
        assertEquals("2", home.getStringExtra("channel_id"));
        assertEquals("ondemand_channel_entrance", home.getStringExtra("initialAdPlacement"));
        assertEquals("000000000000000000000000005007", home.getStringExtra("track_id"));
        // the home screen asks for the entrance ad of that placement and opens the channel's player
        final HomeActivity screen = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        Intent player = TestApp.waitFor(new Callable<Intent>() {
            @Override public Intent call() {
                Intent next = shadowOf(screen).getNextStartedActivity();
                return next == null || NowPlayingActivity.class.getName().equals(next.getComponent().getClassName()) ? next : call();
            }
        }, 15000);
        assertNotNull("the ad channel opens no player", player);
        Robolectric.buildActivity(NowPlayingActivity.class, player).setup();
        RadioPlayContext radio = (RadioPlayContext) waitForContext(RadioPlayContext.class, 20000);
        assertNotNull("the ad channel does not play", radio);
        assertEquals(2, radio.radioChannel.getId());
        this.player.clearPlayContext(); // the channel ends with the test, not in a later test's app
    }
}
