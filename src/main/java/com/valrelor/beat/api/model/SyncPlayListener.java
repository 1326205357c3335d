package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A listener of a sync-play channel, with its state (a SyncPlayService.State name).
 */
public class SyncPlayListener extends BeatModel {
    public static final Parcelable.Creator<SyncPlayListener> CREATOR = new Parcelable.Creator<SyncPlayListener>() {
        @Override
        public SyncPlayListener createFromParcel(Parcel source) {
            return new SyncPlayListener(source);
        }

        @Override
        public SyncPlayListener[] newArray(int size) {
            return new SyncPlayListener[size];
        }
    };

    @JsonProperty("id")
    private String id;
    @JsonProperty("state")
    private String state;
    @JsonProperty("track_id")
    private String trackId;
    @JsonProperty("position")
    private int position;

    public SyncPlayListener() {
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public int getParcelVersion() {
        return 1;
    }

    public String getId() {
        return id;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public String toString() {
        return "SyncPlayListener{" + id + ", " + state + ", " + trackId + ", " + position + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        dest.writeString(state);
        dest.writeString(trackId);
        dest.writeInt(position);
    }

    protected SyncPlayListener(Parcel in) {
        super(in);
        if (validParcelable) {
            id = in.readString();
            state = in.readString();
            trackId = in.readString();
            position = in.readInt();
        }
    }
}
