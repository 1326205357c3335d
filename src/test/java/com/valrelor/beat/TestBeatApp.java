package com.valrelor.beat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.RemoteException;

import com.valrelor.beat.helpers.PlayerServiceHelper;
import com.valrelor.beat.net.RequestDispatcher;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.utils.ScreenObserver;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.util.ReflectionHelpers;

/**
 * BeatApp as the host runs it in tests (Robolectric takes Test + the manifest's application class).
 * The main looper, the event bus and the app's statics outlive an Application here, as no process
 * does on a device, so the app ends with its test: its playback stops, and the calls in flight are
 * answered while the test's screens and player still stand, not in the next test's app.
 */
public class TestBeatApp extends BeatApp {
    private static final long CALLS_MILLIS = 30000;
    /** Every app of this host: singletons keep the app they were made with and call through it later. */
    private static final Set<BeatApp> APPS = Collections.newSetFromMap(new WeakHashMap<BeatApp, Boolean>());

    @Override
    public void onCreate() {
        super.onCreate();
        APPS.add(this);
    }

    @Override
    public void onTerminate() {
        BeatApp app = getInstance(); // this, or a new process's app that the test started over it
        APPS.add(app);
        IBeatPlayerService player = ReflectionHelpers.getField(app, "playerService");
        try {
            if (player != null) {
                player.clearPlayContext();
            }
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        long end = System.currentTimeMillis() + CALLS_MILLIS;
        boolean quiet = false;
        while (!quiet && System.currentTimeMillis() < end) {
            quiet = !busy();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = quiet && !busy() && shadowOf(Looper.getMainLooper()).isIdle();
            if (!quiet) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        if (!quiet) {
            System.err.println("TestBeatApp: calls still unanswered " + CALLS_MILLIS + " ms after the test's end");
        }
        EventBus.getDefault().unregister(playStatus);
        if (app != this) {
            EventBus.getDefault().unregister(app.playStatus);
        }
        ScreenObserver.setRecentShown(null, null);
        ScreenObserver.setRecentShownActivity(null);
        super.onTerminate();
    }

    /** Whether a call is in flight: asked, waited on or run in a pool of the apps or in a shared one. */
    private static boolean busy() {
        List<ExecutorService> pools = new ArrayList<>();
        for (BeatApp app : APPS) {
            for (String pool : new String[] {"callbackExecutor", "workerExecutor", "priorityLightExecutor"}) {
                pools.add(ReflectionHelpers.<ExecutorService>getField(app, pool));
            }
        }
        pools.add(ReflectionHelpers.<ExecutorService>getStaticField(RequestDispatcher.class, "service"));
        pools.add(ReflectionHelpers.<ExecutorService>getStaticField(BaseResolver.class, "executor"));
        pools.add(ReflectionHelpers.<ExecutorService>getStaticField(PlayerServiceHelper.class, "cached"));
        for (ExecutorService pool : pools) {
            ThreadPoolExecutor threads = (ThreadPoolExecutor) (pool instanceof ThreadPoolExecutor
                    ? pool : ReflectionHelpers.getField(pool, "executor"));
            if (threads.getActiveCount() > 0 || !threads.getQueue().isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
