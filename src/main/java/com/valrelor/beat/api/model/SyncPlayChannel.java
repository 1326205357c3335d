/*
 * Holds the state of one sync play channel: its id, its listeners, the mix and host ids, a state
 * string, the current and next track ids, and two integers, position and point. Jackson fills it
 * from JSON, and it is written to and read from an Android Parcel in one fixed field order.
 * isComplete always returns false, whatever the fields hold.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;

import com.valrelor.beat.api.responses.BeatResultTypes;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class SyncPlayChannel extends BeatModel {

    /**
     * The JSON key channel_id fills this field, not a key named id.
     */
    @JsonProperty("channel_id")
    private String id;

    @BeatResultTypes //SyncPlayListener
    @JsonProperty("listeners")
    private List<SyncPlayListener> listeners;

    @JsonProperty("mix_id")
    private String mixId;

    @JsonProperty("host_id")
    private String hostId;

    @JsonProperty("state")
    private String state;

    @JsonProperty("track")
    private String trackId;

    @JsonProperty("next_track")
    private String nextTrackId;

    /**
     * Primitive ints, so a missing JSON key leaves 0 and the parcel cannot carry null.
     */
    @JsonProperty("position")
    private int position;

    @JsonProperty("point")
    private int point;

    public SyncPlayChannel() {
        super();
    }

    /* Parcelable */
    protected SyncPlayChannel(Parcel in) {
        // When the base class reports an invalid parcel, the fields keep their defaults: null
        // references and 0 for the ints.
        super(in);
        if (!validParcelable) {
            return;
        }

        id = in.readString();
        // Listeners take the second slot, matching writeTypedList just after the id in
        // writeToParcel; moving either side breaks every later read.
        listeners = in.createTypedArrayList(SyncPlayListener.CREATOR);
        mixId = in.readString();
        hostId = in.readString();
        state = in.readString();
        trackId = in.readString();
        nextTrackId = in.readString();
        position = in.readInt();
        point = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        // Writes each listener through its own writeToParcel; a null list is read back as null by
        // createTypedArrayList.
        dest.writeTypedList(listeners);
        dest.writeString(mixId);
        dest.writeString(hostId);
        dest.writeString(state);
        dest.writeString(trackId);
        dest.writeString(nextTrackId);
        // position and point are written last; the constructor reads them last, in the same order.
        dest.writeInt(position);
        dest.writeInt(point);
    }

    public static final Creator<SyncPlayChannel> CREATOR = new Creator<SyncPlayChannel>() {
        public SyncPlayChannel createFromParcel(Parcel source) {
            return new SyncPlayChannel(source);
        }

        public SyncPlayChannel[] newArray(int i) {
            return new SyncPlayChannel[i];
        }
    };

    /**
     * Version number handed to BeatModel; the constructor here does not branch on it.
     */
    @Override
    public int getParcelVersion() {
        return 1;
    }

    @Override
    public boolean isComplete() {
        // Fixed false, so no field values ever make this model report itself complete.
        return false;
    }

    /* Getter/Setter */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<SyncPlayListener> getListeners() {
        return listeners;
    }

    public void setListeners(List<SyncPlayListener> listeners) {
        this.listeners = listeners;
    }

    public String getMixId() {
        return mixId;
    }

    public void setMixId(String mixId) {
        this.mixId = mixId;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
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

    public String getNextTrackId() {
        return nextTrackId;
    }

    public void setNextTrackId(String nextTrackId) {
        this.nextTrackId = nextTrackId;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPoint() {
        return point;
    }

    public void setPoint(int point) {
        this.point = point;
    }
}
