// Stand-in for the missing internals of the copied AppsFlyer SDK (com.appsflyer): the in-memory queue of debug messages.
package com.appsflyer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DebugLogQueue {
    private static final DebugLogQueue instance = new DebugLogQueue();

    public final List<Item> queue = new CopyOnWriteArrayList<Item>();

    public static DebugLogQueue getInstance() {
        return instance;
    }

    public static class Item {
        final String message;
        final long timestamp;

        public Item(String message) {
            this.message = message;
            this.timestamp = System.currentTimeMillis();
        }
    }
}
