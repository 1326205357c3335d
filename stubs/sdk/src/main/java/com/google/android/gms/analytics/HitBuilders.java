// Stand-in for Google Analytics of Play services (the served 8.4.0 AAR names these members differently): builders of event and screen view hits.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> fields = new HashMap<String, String>();

        public EventBuilder() {
            fields.put("&t", "event");
        }

        public EventBuilder set(String key, String value) {
            fields.put(key, value);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(fields);
        }
    }

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> fields = new HashMap<String, String>();
            fields.put("&t", "screenview");
            return fields;
        }
    }
}
