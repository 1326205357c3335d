// Stand-in for Google Analytics of Play services (the served 8.4.0 AAR names these members differently): trackers keep their fields but
// no hit leaves the device.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private static final Logger logger = new Logger() {
        private int level = LogLevel.WARNING;

        @Override
        public void setLogLevel(int level) {
            this.level = level;
        }
    };

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public static Logger getLogger() {
        return logger;
    }

    public void reportActivityStart(Activity activity) {
    }

    public void reportActivityStop(Activity activity) {
    }

    /** A tracker configured from an XML resource (the configuration is not read). */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
