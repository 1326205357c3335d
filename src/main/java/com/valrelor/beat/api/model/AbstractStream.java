/*
 * Abstract base for stream items: subclasses must expose an id, name, cover URL, stream type and
 * ad flag, and restoring from a parcel is delegated to BeatModel.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;

public abstract class AbstractStream extends BeatModel {
    public abstract boolean isAd();
    public abstract String getId();
    public abstract String getCoverUrl();
    public abstract String getStreamType();
    public abstract String getName();

    public AbstractStream() {
    }

    public AbstractStream(Parcel src) {
        super(src);
    }

    public static final String TYPE_MUSIC = "music";
}
