/*
 * A starred track, linking a track id and a user id with a creation date, plus the Track and User
 * objects when JSON supplies them. The user is looked up through getUser, which builds a new
 * UserService on the app instance and asks it for the user by userId. The stored user field is
 * never read by getUser. Parceling writes the BeatModel base part, then trackId, userId, track,
 * user and createdAt, in that order; the protected constructor reads them back in the same order.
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

public class StarTrack extends BeatModel {

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public int getParcelVersion() { return 1; }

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
        return this.track;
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

    public StarTrack() { }

    /**
     * Builds a bare link with no embedded Track, User or creation date.
     */
    public StarTrack(String trackId, String userId) {
        this.trackId = trackId;
        this.userId = userId;
    }

    @Override
    public String toString() {
        // Prints only the track id and creation time, so the user never appears in logs made from
        // this string.
        final StringBuilder sb = new StringBuilder();
        sb.append("<StarTrack");
        sb.append(" track_id=" + this.getTrackId());
        sb.append(", created_at=" + this.getCreatedAt());
        sb.append(">");
        return sb.toString();
    }

    protected StarTrack(Parcel source) {
        super(source);
        // If the base part was not valid, reading stops and every field stays null.
        if (!validParcelable) return;

        // Uses the model's class loader so that the nested Track and User parcelables can be
        // rebuilt.
        final ClassLoader cl = this.getClassLoader();
        this.trackId = source.readString();
        this.userId = source.readString();
        this.track = source.readParcelable(cl);
        this.user = source.readParcelable(cl);
        this.createdAt = readDate(source);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.trackId);
        dest.writeString(this.userId);
        dest.writeParcelable(this.track, flags);
        dest.writeParcelable(this.user, flags);
        writeDate(dest, this.createdAt);
    }

    public static final Parcelable.Creator<StarTrack> CREATOR = new Parcelable.Creator<StarTrack>() {
        @Override
        public StarTrack createFromParcel(Parcel in) {
            return new StarTrack(in);
        }

        @Override
        public StarTrack[] newArray(int size) {
            return new StarTrack[size];
        }
    };
}
