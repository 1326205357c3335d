package com.valrelor.beat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.Callable;

import stubs.server.ApiStandInServer;

/** Test support: the API stand-in server (one per test JVM) and waiting on the app's threads. */
public final class TestApp {
    private static int port = -1;

    private TestApp() {}

    /** Starts the stand-in server once and points the app's session setting at it. */
    public static synchronized void useStandInServer() throws Exception {
        if (port < 0) {
            port = ApiStandInServer.start(0);
        }
        System.setProperty("beat.api.host", "127.0.0.1:" + port);
        System.setProperty("beat.api.ssl", "false");
    }

    /** Runs the main looper until the condition holds or the time is up; returns the last value. */
    public static <T> T waitFor(Callable<T> value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        T v = null;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            v = value.call();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(20);
        }
        return v;
    }

    /** The next activity that the given one starts, or null when none within the time. */
    public static Intent nextActivity(final Activity activity, long millis) throws Exception {
        return waitFor(new Callable<Intent>() {
            @Override public Intent call() {
                return shadowOf(activity).getNextStartedActivity();
            }
        }, millis);
    }
}
