package com.valrelor.beat.nowplaying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.NowPlayingActivity;
import com.valrelor.beat.api.model.Mix;
import com.valrelor.beat.api.model.MixTrack;
import com.valrelor.beat.api.services.MixService;
import com.valrelor.beat.helpers.RadioHelper;
import com.valrelor.beat.helpers.beans.RadioChannelPlayParameters;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.MixResolver;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.services.PlayerBinding;
import com.valrelor.beat.services.impl.context.MixPlayContext;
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
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The now-playing screen shows the player that fits what is playing (a track list, a mix,
 * a radio channel) and the mode it is started with. Whether it stays open is not checked: no
 * native decoder here, so playback stops soon and the radio player then goes back to the channel
 * list, as it does on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingScreensTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    private static NowPlayingActivity open(Intent intent) {
        NowPlayingActivity activity = Robolectric.buildActivity(NowPlayingActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Fragment shown(NowPlayingActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_now_playing);
    }

    private static void waitForContext(final IBeatPlayerService player, final Class<?> type) throws Exception {
        assertNotNull(TestApp.waitFor(new Callable<Object>() {
            @Override public Object call() throws Exception {
                return type.isInstance(player.getPlayContext()) ? player.getPlayContext() : null;
            }
        }, 15000));
    }

    @Test
    public void modesPickTheirPlayers() throws Exception {
        PlayerBinding.bind();
        TestApp.signIn("rin@example.com", "secret5");
        IBeatPlayerService player = PlayerBinding.player();

        assertTrue("no extras: nothing to show", open(new Intent(BeatApp.getInstance(), NowPlayingActivity.class)).isFinishing());

        ArrayList<String> ids = new ArrayList<String>(Arrays.asList("000000000000000000000000005001", "000000000000000000000000005002"));
        EventBus.getDefault().post(new Events.RequestPlayEvent(new RemoteListPlayContext("picks", ids, 0)));
        waitForContext(player, RemoteListPlayContext.class);
        NowPlayingActivity tracks = open(NowPlayingActivity.Companion.getGlobalTrackPlayIntent(ids, "Picks"));
        assertTrue(String.valueOf(shown(tracks)), shown(tracks) instanceof GlobalTrackFragment);

        Mix made = new MixService(BeatApp.getInstance()).createArtistMix("3001").get(10, TimeUnit.SECONDS);
        ArrayList<String> mixTracks = new ArrayList<String>();
        for (MixTrack t : new MixService(BeatApp.getInstance()).getTracks(made.getId()).get(10, TimeUnit.SECONDS)) {
            mixTracks.add(t.getTrackId());
        }
        final Object[] mix = new Object[1];
        MixResolver.i(BeatApp.getInstance()).getMix(made.getId(), true, new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override public void onSuccess(Object result) { mix[0] = result; }
            @Override public void onError(Throwable e) { mix[0] = e; }
        });
        TestApp.waitFor(() -> mix[0], 10000);
        EventBus.getDefault().post(new Events.RequestPlayEvent(new MixPlayContext((MixContent) mix[0], mixTracks, 0)));
        waitForContext(player, MixPlayContext.class);
        NowPlayingActivity mixPlayer = open(NowPlayingActivity.Companion.getNowPlayingIntent(BeatApp.getInstance(), NowPlayingActivity.MODE_MIX));
        assertTrue(String.valueOf(shown(mixPlayer)), shown(mixPlayer) instanceof MixTrackFragment);
        // the mix's playing track is found and named: its id is a server track's 30 characters
        final TextView title = (TextView) mixPlayer.findViewById(R.id.txt_track_name);
        assertNotNull("the mix player names no track", TestApp.waitFor(() -> title.getText().length() > 0 ? title : null, 15000));
        assertEquals("Han River Lights", ((TextView) mixPlayer.findViewById(R.id.txt_artist_name)).getText().toString());

        RadioHelper.playRadioWithoutUi(new RadioChannelPlayParameters(1, null, -1, null, true, null, false, false), false, null);
        waitForContext(player, RadioPlayContext.class);
        NowPlayingActivity radio = open(NowPlayingActivity.Companion.getNowPlayingIntent(BeatApp.getInstance(), NowPlayingActivity.MODE_RADIO));
        assertTrue(String.valueOf(shown(radio)), shown(radio) instanceof RadioTrackFragment);
    }

    /** A track list opened while nothing plays shows its tracks. */
    @Test
    public void trackListOpensWhileNothingPlays() throws Exception {
        PlayerBinding.bind();
        TestApp.signIn("rin@example.com", "secret5");
        assertEquals(null, PlayerBinding.player().getPlayContext());
        ArrayList<String> ids = new ArrayList<String>(Arrays.asList("000000000000000000000000005001", "000000000000000000000000005002"));
        NowPlayingActivity tracks = open(NowPlayingActivity.Companion.getGlobalTrackPlayIntent(ids, "Picks"));
        final GlobalTrackFragment shown = (GlobalTrackFragment) shown(tracks);
        assertNotNull("the track list shows no tracks", TestApp.waitFor(() -> shown.pagerAdapter, 15000));
        assertEquals(2, shown.pagerAdapter.getCount());
    }
}
