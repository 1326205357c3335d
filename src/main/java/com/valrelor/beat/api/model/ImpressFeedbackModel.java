/*
 * ImpressFeedbackModel is one impression event for a radio channel. It is either filled by Jackson
 * through the no-argument constructor or built locally from a channel id with the current time. It
 * moves through Parcels via BeatModel, with fields read only when the base constructor accepts the
 * parcel. Every instance reports itself complete.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ImpressFeedbackModel extends BeatModel{
    @JsonProperty("radio_channel_id")
    private int radioChannelId;

    @JsonProperty("event_type")
    private String eventType;

    @JsonProperty("created_at")
    private long createdAt;

    /**
     * Used when the model is built from JSON; until then the channel is 0, the event type null and
     * the time 0.
     */
    public ImpressFeedbackModel() {
    }

    /**
     * Seconds since the epoch, not milliseconds. The integer division truncates, so 12,345 ms
     * becomes 12.
     */
    public ImpressFeedbackModel(int channelId) {
        radioChannelId = channelId;
        // Locally created events are always of type "impress"; setEventType can change this later.
        eventType = "impress";
        createdAt = System.currentTimeMillis()/1000;
    }

    public int getRadioChannelId() {
        return radioChannelId;
    }

    public void setRadioChannelId(int radioChannelId) {
        this.radioChannelId = radioChannelId;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(radioChannelId);
        dest.writeString(eventType);
        dest.writeLong(createdAt);
    }

    protected ImpressFeedbackModel(Parcel in) {
        super(in);
        // On an invalid parcel the fields keep their defaults: 0, null and 0.
        if(!validParcelable) return;

        radioChannelId = in.readInt();
        eventType = in.readString();
        createdAt = in.readLong();
    }

    @Override
    public boolean isComplete() {
        // Returns true for every instance, even one with a null event type.
        return true;
    }

    @Override
    public int getParcelVersion() {
        return 1;
    }

    public static final Parcelable.Creator<ImpressFeedbackModel> CREATOR = new Parcelable.Creator<ImpressFeedbackModel>() {
        @Override
        public ImpressFeedbackModel createFromParcel(Parcel in) {
            return new ImpressFeedbackModel(in);
        }

        @Override
        public ImpressFeedbackModel[] newArray(int size) {
            return new ImpressFeedbackModel[size];
        }
    };
}
