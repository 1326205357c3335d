/*
 * Following describes one follow relation: a follower and a followee, each held as an id, a URL
 * and a nested User. Jackson fills it from JSON, and it moves through Parcels with the nested
 * Users. setFollowee and setFollower keep each id in step with its User at the moment of the call.
 * An instance counts as complete once createdAt is set.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.valrelor.beat.api.responses.BeatResultTypes;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class Following extends BeatModel {
    @JsonProperty("id")
    private String id;
    
    @JsonProperty("followee_id")
    private String followeeId;
    
    @JsonProperty("followee_url")
    private String followeeUrl;
    
    @BeatResultTypes
    @JsonProperty("followee")
    private User followee;

    @JsonProperty("follower_id")
    private String followerId;
    
    @JsonProperty("follower_url")
    private String followerUrl;
    
    @BeatResultTypes
    @JsonProperty("follower")
    private User follower;
    
    @JsonProperty("created_at")
    private Date createdAt;
    
    public Following() {}
    
    @Override
    public boolean isComplete() {
        // Completeness rests on createdAt alone; the ids and users may still be null.
        return null != getCreatedAt();
    }

    public String getFolloweeId() {
        return followeeId;
    }

    public String getFollowerId() {
        return followerId;
    }

    @Override
    public int getParcelVersion() {
        return 1;
    }

    public User getFollowee() {
        return followee;
    }
    
    public void setFollowee(User user) {
        followee = user;
        // The user must be non-null. The id is copied now, so a later change to the User's id is
        // not reflected in followeeId; setFollower behaves the same way.
        followeeId = user.getId();
    }

    public User getFollower() {
        return follower;
    }
    
    public void setFollower(User user) {
        follower = user;
        followerId = user.getId();
    }
    
    public Date getCreatedAt() {
        return createdAt;
    }
    
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    protected Following(Parcel in) {
        super(in);
        // If the base constructor finds the parcel invalid, every field stays null.
        if (!validParcelable) {
            return;
        }
        // The nested Users are read through readParcelable, which needs a loader that can find the
        // User class.
        ClassLoader cl = getClassLoader();
        id = in.readString();
        followeeId = in.readString();
        followeeUrl = in.readString();
        // A follower or followee written as null by writeParcelable is read back as null.
        followee = in.readParcelable(cl);
        followerId = in.readString();
        followerUrl = in.readString();
        follower = in.readParcelable(cl);
        createdAt = readDate(in);
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The write order pairs each id and URL with its User: the followee group, then the
        // follower group, then the date. The Parcel constructor reads in that same order.
        dest.writeString(id);
        dest.writeString(followeeId);
        dest.writeString(followeeUrl);
        dest.writeParcelable(followee, flags);
        dest.writeString(followerId);
        dest.writeString(followerUrl);
        dest.writeParcelable(follower, flags);
        writeDate(dest, createdAt);
    }
    
    public static final Parcelable.Creator<Following> CREATOR = new Parcelable.Creator<Following>() {
        public Following createFromParcel(Parcel in) {
            return new Following(in);
        }

        public Following[] newArray(int size) {
            return new Following[size];
        }
    };
}
