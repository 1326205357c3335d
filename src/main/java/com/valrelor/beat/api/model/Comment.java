/*
 * Comment on a track, with its ids, body text, creation date, and nested User and Track models. It
 * parcels the base header, then the string ids and body, the user, the date through the base
 * writeDate encoding, and the track. The Parcel constructor reads them back in that order. It
 * counts as complete only when the body is non-empty.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.valrelor.beat.api.responses.BeatResultTypes;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class Comment extends BeatModel {
    @JsonProperty("id")
    private String id;

    @JsonProperty("track_id")
    private String trackId;

    @JsonProperty("user_id")
    private String userId;

    @JsonProperty("body")
    private String body;

    @JsonProperty("user")
    @BeatResultTypes
    private User user;

    /**
     * A null date goes into a parcel as -1 and comes back null through readDate.
     */
    @JsonProperty("created_at")
    private Date createdAt;

    @JsonProperty("track")
    @BeatResultTypes
    private Track track;

    public Comment() {
    }

    protected Comment(Parcel in) {
        super(in);
        this.id = in.readString();
        this.trackId = in.readString();
        this.userId = in.readString();
        this.body = in.readString();
        // Reads the nested User with this class's loader; a null user written by writeParcelable
        // comes back null.
        this.user = in.readParcelable(this.getClassLoader());
        this.createdAt = readDate(in);
        this.track = in.readParcelable(this.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(this.id);
        dest.writeString(this.trackId);
        dest.writeString(this.userId);
        dest.writeString(this.body);
        dest.writeParcelable(this.user, flags);
        writeDate(dest, this.createdAt);
        dest.writeParcelable(this.track, flags);
    }

    @Override
    public int getParcelVersion() {
        // Version 0; a parcel with a different number is rejected in the base constructor.
        return 0;
    }

    public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel source) {
            return new Comment(source);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getUserId() {
        return userId;
    }

    public String getBody() {
        return body;
    }

    public User getUser() {
        return user;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Track getTrack() {
        return track;
    }

    @Override
    public boolean isComplete() {
        // TextUtils.isEmpty treats null and an empty string alike, so a comment with a missing or
        // empty body is incomplete.
        return !TextUtils.isEmpty(body);
    }
}
