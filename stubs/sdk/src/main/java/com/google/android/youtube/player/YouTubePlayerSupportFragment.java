// Stand-in for the YouTube Android Player API (never on Maven Central): the player fragment. The player service cannot
// be had, so initialization always fails: SERVICE_MISSING without the YouTube app, else
// ERROR_CONNECTING_TO_SERVICE. Fields d, e and method a() are shrinker-mangled names, declared as called.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.google.android.youtube.player.internal.z;

public class YouTubePlayerSupportFragment extends Fragment {
    /** Developer key. */
    public String d;
    /** Listener told about the outcome of initialization. */
    public YouTubePlayer.OnInitializedListener e;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    /** Starts initialization with the key and listener set in d and e. */
    public void a() {
        final YouTubePlayer.OnInitializedListener listener = e;
        if (listener == null) return;
        final Context context = getActivity();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                YouTubeInitializationResult result = YouTubeInitializationResult.SERVICE_MISSING;
                if (context != null) {
                    try {
                        context.getPackageManager().getPackageInfo(z.a(context), 0);
                        result = YouTubeInitializationResult.ERROR_CONNECTING_TO_SERVICE;
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                }
                listener.onInitializationFailure(result);
            }
        });
    }
}
