// Stand-in for the Google IMA SDK v3 (the 2015-16 API is not on Maven Central): an ad playback event (never sent by the stand-in, as no ad loads).
package com.google.ads.interactivemedia.v3.api;

public class AdEvent {
    public enum AdEventType {
        LOADED, STARTED, PAUSED, RESUMED, COMPLETED, CLICKED, SKIPPED, ALL_ADS_COMPLETED
    }

    public interface AdEventListener {
        void onAdEvent(AdEvent event);
    }

    private final AdEventType type;

    public AdEvent(AdEventType type) {
        this.type = type;
    }

    public AdEventType getType() {
        return type;
    }
}
