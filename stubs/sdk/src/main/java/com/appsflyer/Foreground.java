// Stand-in for the missing internals of the copied AppsFlyer SDK (com.appsflyer): tells listeners when the app comes
// to the foreground (first activity resumed) and goes to the background (no activity resumed for a moment).
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Foreground implements Application.ActivityLifecycleCallbacks {
    public interface Listener {
        void onBecameForeground(Activity activity);

        void onBecameBackground(Activity activity);
    }

    private static final long CHECK_DELAY = 500;
    private static Foreground instance;

    public final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean foreground;
    private boolean paused = true;
    private Runnable check;

    public static synchronized Foreground init(Application application) {
        if (instance == null) {
            instance = new Foreground();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static synchronized Foreground getInstance() {
        if (instance == null) throw new IllegalStateException("Foreground is not initialised - call init(Application) first");
        return instance;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        boolean wasBackground = !foreground;
        foreground = true;
        if (check != null) handler.removeCallbacks(check);
        if (wasBackground) {
            for (Listener listener : listeners) listener.onBecameForeground(activity);
        }
    }

    @Override
    public void onActivityPaused(final Activity activity) {
        paused = true;
        if (check != null) handler.removeCallbacks(check);
        check = new Runnable() {
            @Override
            public void run() {
                if (foreground && paused) {
                    foreground = false;
                    for (Listener listener : listeners) listener.onBecameBackground(activity);
                }
            }
        };
        handler.postDelayed(check, CHECK_DELAY);
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override public void onActivityStarted(Activity activity) { }
    @Override public void onActivityStopped(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override public void onActivityDestroyed(Activity activity) { }
}
