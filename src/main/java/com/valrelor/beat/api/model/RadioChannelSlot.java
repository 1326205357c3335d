package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A time slot (programme) of a radio channel; one slot of a channel is its default.
 */
public class RadioChannelSlot extends BeatModel {
    public static final Parcelable.Creator<RadioChannelSlot> CREATOR = new Parcelable.Creator<RadioChannelSlot>() {
        @Override
        public RadioChannelSlot createFromParcel(Parcel source) {
            return new RadioChannelSlot(source);
        }

        @Override
        public RadioChannelSlot[] newArray(int size) {
            return new RadioChannelSlot[size];
        }
    };

    @JsonProperty("id")
    private String id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("is_default")
    private boolean defaultSlot;

    public RadioChannelSlot() {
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

    public String getName() {
        return name;
    }

    public boolean isDefaultSlot() {
        return defaultSlot;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        dest.writeString(name);
        dest.writeByte(defaultSlot ? BYTE_TRUE : BYTE_FALSE);
    }

    protected RadioChannelSlot(Parcel in) {
        super(in);
        if (validParcelable) {
            id = in.readString();
            name = in.readString();
            defaultSlot = in.readByte() == BYTE_TRUE;
        }
    }
}
