package com.valrelor.beat.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.musicinfo.MixInfoActivity;
import com.valrelor.beat.api.model.Mix;
import com.valrelor.beat.api.model.SyncPlayChannel;
import com.valrelor.beat.api.services.SyncPlayService;
import com.valrelor.beat.net.SignedIn;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.MixResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.services.SyncPlayHostService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

/** Issue 26: the mix screen's sync-play buttons start and stop hosting the mix's channel. */
@RunWith(RobolectricTestRunner.class)
public class ListenTogetherTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    private static Intent hostIntent(Intent service) {
        return service != null && SyncPlayHostService.class.getName().equals(service.getComponent().getClassName()) ? service : null;
    }

    @Test
    public void startHostsTheMixChannelAndStopEndsIt() throws Exception {
        SignedIn.as("mina@example.com", "secret1");
        final BeatApp app = BeatApp.getInstance();
        UserContent me = UserResolver.i(app).getCurrentUser();
        final Object[] made = new Object[1];
        Mix mine = Mix.createNewMix(me);
        mine.setName("Sunday drive");
        MixResolver.i(app).createMix(new MixContent(mine, me, 1, null, null), new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override public void onSuccess(Object result) { made[0] = result; }
            @Override public void onError(Throwable e) { made[0] = e; }
        });
        assertTrue(String.valueOf(TestApp.waitFor(() -> made[0], 10000)), made[0] instanceof MixContent);
        String mixId = ((MixContent) made[0]).getId();

        final MixInfoActivity screen = Robolectric.buildActivity(MixInfoActivity.class,
                MixInfoActivity.Companion.createIntent(app, (MixContent) made[0], 0, null)).setup().get();
        Fragment page = TestApp.waitFor(() -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (f instanceof MixInfoFragment && f.getView() != null) return f;
            }
            return null;
        }, 15000);
        assertNotNull("no mix page", page);
        page.getView().findViewById(R.id.btn_start_syncplay).performClick();
        final Intent start = TestApp.waitFor(() -> hostIntent(shadowOf(app).getNextStartedService()), 10000);
        assertNotNull("start hosts nothing", start);
        SyncPlayChannel channel = start.getParcelableExtra("channel");
        assertEquals(mixId, channel.getMixId());
        SyncPlayChannel held = new SyncPlayService(app).getChannel(channel.getId()).get(10, TimeUnit.SECONDS);
        assertEquals(me.getUserId(), held.getHostId());
        assertEquals(mixId, held.getMixId());

        // the system runs the service it was asked for, on its worker thread
        IntentServiceController<SyncPlayHostService> host = Robolectric.buildIntentService(SyncPlayHostService.class, start).create();
        final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        final SyncPlayHostService service = host.get();
        Thread worker = new Thread(() -> {
            try {
                handle.invoke(service, start);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        assertEquals(Boolean.TRUE, TestApp.waitFor(SyncPlayHostService::isSyncPlayHost, 5000));
        assertEquals(channel.getId(), SyncPlayHostService.getCurrentSyncPlayChannel());

        page.getView().findViewById(R.id.btn_syncplay_exit).performClick();
        assertNotNull("stop ends nothing", hostIntent(shadowOf(app).getNextStoppedService()));
        host.destroy();
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertFalse(SyncPlayHostService.isSyncPlayHost());
    }
}
