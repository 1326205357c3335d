/*
 * Holds one JSON match result that pairs a request id with a matched track id and a loosely typed
 * map of track properties. It also carries the ids between Android components as a Parcelable.
 * Jackson fills the fields directly. The parcel writer and the Parcel constructor must both keep
 * requestId before trackId, after the base model's own data.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class LocalTrackMatchResult extends BeatModel {
    @JsonProperty("request_id")
    private String requestId;

    @JsonProperty("track_id")
    private String trackId;

    @JsonProperty("track")
    private Map<String, Object> track;

    @Override
    public boolean isComplete() {
        // Reports incomplete for every instance, whichever fields were mapped.
        return false;
    }

    @Override
    public int getParcelVersion() {
        return 2;
    }

    public LocalTrackMatchResult() {
        super();
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public Map<String, Object> getTrackProperty() {
        return track;
    }

    /* PARCELABLE SECTION START */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Only the two ids are written, not the track map, so a copy rebuilt from a parcel returns
        // null from getTrackProperty.
        out.writeString(requestId);
        out.writeString(trackId);
    }

    public static final Parcelable.Creator<LocalTrackMatchResult> CREATOR = new Parcelable.Creator() {
        @Override public final LocalTrackMatchResult createFromParcel(Parcel source) {
            return new LocalTrackMatchResult(source);
        }
        @Override public final LocalTrackMatchResult[] newArray(int size) {
            return new LocalTrackMatchResult[size];
        }
    };

    protected LocalTrackMatchResult(Parcel in) {
        super(in);
        // The ids are read only when the inherited validParcelable flag is true after super(in);
        // otherwise both stay null.
        if (validParcelable) {
            requestId = in.readString();
            trackId = in.readString();
        }
    }
    /*  PARCELABLE SECTION END  */

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(LocalTrackMatchResult.class.getSimpleName()).append("{");
        sb.append("trackId='").append(trackId).append('\'');
        // Shows only the map's "name" entry, or NULL when no track map was mapped; requestId is
        // not printed.
        sb.append(", track=").append(track != null ? track.get("name") : "NULL");
        sb.append('}');
        return sb.toString();
    }
}
