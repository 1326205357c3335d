// Stand-in for the Samsung multi-window SDK: the activity always runs in a normal, full window (no zone).
package com.samsung.android.sdk.multiwindow;

import android.app.Activity;
import android.content.Intent;

public class SMultiWindowActivity {
    public static final int ZONE_A = 1;
    public static final int ZONE_B = 2;

    public SMultiWindowActivity(Activity activity) {
    }

    public boolean isMultiWindow() {
        return false;
    }

    public int getZoneInfo() {
        return 0;
    }

    public static Intent makeMultiWindowIntent(Intent intent, int zone) {
        return intent;
    }
}
