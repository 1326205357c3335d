/*
 * Keeps app-wide static screen state: the most recently shown screen class with a copy of its
 * intent, the last shown BeatActivity, and the class name of an in-app activity being started.
 * filterStartActivity records a launch, and the next setRecentShown with a non-null class clears
 * it, so isActivityLaunching is true only in between.
 */
package com.valrelor.beat.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.helpers.FullScreenDisplayAdHelper;

public final class ScreenObserver {
    private static Recent recentShown = new Recent();

    public static final class Recent {
        public Class<?> clazz;
        public Intent intent;
        public Recent() {}
        public Recent(Recent other) {
            clazz = other.clazz;
            intent = other.intent;
        }
    }
    /**
     * Returns the shared instance itself, so later setRecentShown calls change what callers hold;
     * the Recent copy constructor gives a snapshot.
     */
    public static Recent getRecentShown() { return recentShown; }

    public static void setRecentShown(Class<?> clazz, Intent intent) {
        FullScreenDisplayAdHelper.setRecentShown((clazz == null) ? null : clazz.getName());

        recentShown.clazz = clazz;
        recentShown.intent = (intent == null) ? null : new Intent(intent);

        if (clazz != null) {
            launchingActivityClass = null;
        }
    }

    private static BeatActivity recentShownActivity;
    public static void setRecentShownActivity(BeatActivity activity) { recentShownActivity = activity; }
    public static BeatActivity getRecentShownActivity() { return recentShownActivity; }

    private static String launchingActivityClass;
    public static boolean isActivityLaunching() {
        return ScreenObserver.launchingActivityClass != null;
    }

    public static void filterStartActivity(Activity activity, Intent intent) {
        if (intent != null) {
            ComponentName component = intent.getComponent();
            // Only explicit intents whose component is in this app's own package are recorded.
            if (component != null && component.getPackageName().equals(activity.getPackageName())) {
                String classNameToLaunch = component.getClassName();
                launchingActivityClass = classNameToLaunch;
            }
        }
    }
}
