/*
 * GCMDeviceToken ties a push token to a user id and a device id, with a creation time. Jackson
 * fills it from JSON, and it passes through Parcels via BeatModel. The Parcel constructor reads
 * nothing unless the base constructor marks the parcel valid. It reads the strings and then the
 * date, in the order writeToParcel writes them.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class GCMDeviceToken extends BeatModel {
    @JsonProperty("user_id")
    private String userId;

    @JsonProperty("device_id")
    private String deviceId;

    @JsonProperty("token")
    private String token;

    @JsonProperty("created_at")
    private Date createdAt;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public GCMDeviceToken() { }

    protected GCMDeviceToken(Parcel in) {
        super(in);
        // An invalid parcel leaves all four fields null.
        if (!validParcelable) {
            return;
        }

        userId = in.readString();
        deviceId = in.readString();
        token = in.readString();
        createdAt = readDate(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Order must match the Parcel constructor: userId, deviceId, token, then createdAt via
        // writeDate.
        dest.writeString(userId);
        dest.writeString(deviceId);
        dest.writeString(token);
        writeDate(dest, createdAt);
    }

    public static final Parcelable.Creator<GCMDeviceToken> CREATOR = new Parcelable.Creator<GCMDeviceToken>() {
        public GCMDeviceToken createFromParcel(Parcel in) {
            return new GCMDeviceToken(in);
        }

        public GCMDeviceToken[] newArray(int size) {
            return new GCMDeviceToken[size];
        }
    };

    @Override
    public boolean isComplete() {
        // Only null is checked, so an empty token string still counts as complete; userId and
        // deviceId play no part.
        return getToken() != null;
    }

    @Override
    public int getParcelVersion() {
        return 1;
    }
}
