// Stand-in for the Samsung multi-window SDK (not on Maven Central): a device where multi-window is never in use.
package com.samsung.android.sdk.multiwindow;

import android.content.Context;

public class SMultiWindow {
    public void initialize(Context context) {
    }
}
