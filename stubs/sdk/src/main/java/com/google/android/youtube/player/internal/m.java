// Stand-in for the YouTube Android Player API (never on Maven Central): texts of the fix-up dialogs (shrinker-mangled
// names, declared as the app reads them).
package com.google.android.youtube.player.internal;

import android.content.Context;

public final class m {
    public final String b, c, d, e, f, g, h, i, j;

    public m(Context context) {
        b = "Get YouTube";
        c = "This app won't run without the YouTube app, which is missing from your device.";
        d = "Get YouTube";
        e = "Enable YouTube";
        f = "This app won't work unless you enable the YouTube app.";
        g = "Enable YouTube";
        h = "Update YouTube";
        i = "This app won't work unless you update the YouTube app.";
        j = "Update YouTube";
    }
}
