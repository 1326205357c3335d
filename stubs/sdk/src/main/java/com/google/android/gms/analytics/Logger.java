// Stand-in for Google Analytics of Play services (the served 8.4.0 AAR names these members differently): the SDK's log level setting.
package com.google.android.gms.analytics;

public interface Logger {
    void setLogLevel(int level);

    class LogLevel {
        public static final int VERBOSE = 0;
        public static final int INFO = 1;
        public static final int WARNING = 2;
        public static final int ERROR = 3;
    }
}
