/*
 * Holds one rights record that links a track and a user by id, with optional embedded Track and
 * User objects and a creation date. Jackson fills it from JSON, and it moves between Android
 * components as a Parcelable. writeToParcel and the Parcel constructor share one fixed field
 * order, and CREATOR uses that order to rebuild instances. getUser does not return the stored user
 * object; each call asks UserService for the user by userId.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.api.responses.BeatResultTypes;
import com.valrelor.beat.api.services.UserService;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.concurrent.Future;

/**
 * 利用権情報
 */
public class TrackRights extends BeatModel {
    @JsonProperty("track_id")
    private String trackId;
    @BeatResultTypes
    @JsonProperty("track")
    private Track track;
    @JsonProperty("user_id")
    private String userId;
    @BeatResultTypes
    @JsonProperty("user")
    private User user;
    @JsonProperty("created_at")
    private Date createdAt;

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    @JsonIgnore
    public Track getTrackProperty() {
        return track;
    }

    public void setTrack(Track track) {
        this.track = track;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @JsonIgnore
    public Future<User> getUser() {
        UserService userSvc = new UserService(BeatApp.getInstance());
        return userSvc.getUser(userId);
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public int getParcelVersion() {
        return 1;
    }

    public TrackRights() {
    }

    public TrackRights(String trackId, String userId) {
        this.trackId = trackId;
        this.userId = userId;
    }

    // Parcelable
    protected TrackRights(Parcel in) {
        super(in);

        // Fields are read only when the base constructor marked the parcel valid; otherwise every
        // field keeps its null default.
        if (validParcelable) {
            ClassLoader cl = this.getClassLoader();

            trackId = in.readString();
            userId = in.readString();
            track = in.readParcelable(cl);
            user = in.readParcelable(cl);
            createdAt = readDate(in);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // This order must match the Parcel constructor exactly: ids first, then the track and user
        // objects, then the date.
        dest.writeString(trackId);
        dest.writeString(userId);
        dest.writeParcelable(track, flags);
        dest.writeParcelable(user, flags);
        writeDate(dest, createdAt);
    }

    public static final Parcelable.Creator<TrackRights> CREATOR = new Parcelable.Creator<TrackRights>() {
        @Override
        public TrackRights createFromParcel(Parcel in) {
            return new TrackRights(in);
        }

        @Override
        public TrackRights[] newArray(int size) {
            return new TrackRights[size];
        }
    };
}
