// Stand-in for Google Play services Cast: the Cast receiver device that a media route stands for, read from
// the route's extras. No Cast device can be had here, so it carries nothing a connection could use.
package com.google.android.gms.cast;

import android.os.Bundle;

public final class CastDevice {
    private CastDevice() {
    }

    /** The device of a route's extras; null without extras. */
    public static CastDevice getFromBundle(Bundle extras) {
        return extras == null ? null : new CastDevice();
    }
}
