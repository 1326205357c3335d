// Stand-in for the YouTube Android Player API (never on Maven Central): intents that lead to installing or enabling
// the YouTube app (shrinker-mangled names, declared as the app calls them).
package com.google.android.youtube.player.internal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class z {
    /** Package of the YouTube app that hosts the player service. */
    public static String a(Context context) {
        return "com.google.android.youtube";
    }

    /** The settings screen of a package (to enable it). */
    public static Intent a(String packageName) {
        return new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", packageName, null));
    }

    /** The store page of a package (to install or update it). */
    public static Intent b(String packageName) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    }
}
