/*
 * Feed is one entry of a feed. Its type string selects which of the nested payloads (review,
 * friends, tracks or ads) applies. Jackson fills it from JSON, and as a Parcelable the nested
 * models are written and rebuilt through their own CREATORs. getFriendsIds reduces the friend list
 * to user ids, and toString prints tracks only as id/name pairs.
 */
package com.valrelor.beat.api.model;



import android.os.Parcel;
import android.os.Parcelable;

import com.valrelor.beat.api.responses.BeatResultTypes;
import com.valrelor.beat.utils.CollectionUtil;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;

public class Feed extends BeatModel {
    /* Values of feed.type */
    public static String TYPE_REVIEW = "comment";
    public static String TYPE_AD = "ad";
    public static String TYPE_LIKE_COMMENT = "comment_like";
    public static String TYPE_STAR_TRACK = "favorite_track";
    
    @JsonProperty
    private String id;
    
    @JsonProperty("type")
    private String type;
    
    @BeatResultTypes
    @JsonProperty("track_comment")
    private Review review;

    @BeatResultTypes
    @JsonProperty("friends")
    private List<User> friends;

    @JsonProperty("friends_count")
    private int friendsCount;

    @BeatResultTypes
    @JsonProperty("tracks")
    private List<Track> tracks;

    @BeatResultTypes
    @JsonProperty("ads")
    private List<RadioAd> ads;

    @JsonProperty("created_at")
    private Date createdAt;

    @Override
    public boolean isComplete() {
        // Only the id decides completeness; an entry with no payload still counts as complete.
        return null != id;
    }

    @Override
    public int getParcelVersion() {
        return 1;
    }
    
    public Feed(){}

    protected Feed(Parcel in) {
        super(in);
        // readParcelable needs a class loader that can find Review's CREATOR, so the one from
        // BeatModel is passed in.
        ClassLoader cl = getClassLoader();
        id = in.readString();
        type = in.readString();
        review = in.readParcelable(cl);
        // Android's createTypedArrayList gives null back for a list written as null by
        // writeTypedList, so null lists survive the round trip. createdAt is neither written nor
        // read here, so a Feed rebuilt from a Parcel has a null createdAt.
        friends = in.createTypedArrayList(User.CREATOR);
        friendsCount = in.readInt();
        tracks = in.createTypedArrayList(Track.CREATOR);
        ads = in.createTypedArrayList(RadioAd.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The write order is id, type, review, friends, friendsCount, tracks, ads, matching the
        // Parcel constructor exactly.
        dest.writeString(id);
        dest.writeString(type);
        dest.writeParcelable(review, flags);
        dest.writeTypedList(friends);
        dest.writeInt(friendsCount);
        dest.writeTypedList(tracks);
        dest.writeTypedList(ads);
    }

    //	<getter, setter>
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Review getReview() {
        return review;
    }

    public void setReview(Review review) {
        this.review = review;
    }

    public List<User> getFriends() {
        return friends;
    }

    public void setFriends(List<User> friends) {
        this.friends = friends;
    }

    public int getFriendsCount() {
        return friendsCount;
    }

    public void setFriendsCount(int friendsCount) {
        this.friendsCount = friendsCount;
    }

    public List<Track> getTracks() {
        return tracks;
    }

    public void setTracks(List<Track> tracks) {
        this.tracks = tracks;
    }

    public List<RadioAd> getAds() {
        return ads;
    }

    public void setAds(List<RadioAd> ads) {
        this.ads = ads;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    //	</getter, setter>

    public List<String> getFriendsIds() {
        // A null or empty friend list yields null rather than an empty list, so callers must check
        // for null.
        if (null == friends || friends.size() == 0) {
            return null;
        } else {
            // CollectionUtil collects each friend's getId(); the cast to List is unchecked, so the
            // element type rests on what User.getId() returns.
            return (List) CollectionUtil.getCollectionFromProperty(friends, new CollectionUtil.KeyGetter() {
                @Override
                public Object getKey(Object object) {
                    return ((User) object).getId();
                }
            });
        }
    }

    @Override
    public String toString() {
        // Tracks are summarised without separators between them, e.g. "[<Track 1, A><Track 2,
        // B>]"; ads are not printed at all.
        String strTrackList = null;
        if (tracks != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            for (Track t : tracks) {
                sb.append("<Track ");
                sb.append(t.getId());
                sb.append(", ");
                sb.append(t.getName());
                sb.append(">");
            }
            sb.append("]");
            strTrackList = sb.toString();
        } else {
            strTrackList = "null";
        }
        return "Feed{" +
                "id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", review=" + review +
                ", friends=" + friends +
                ", friendsCount=" + friendsCount +
                ", tracks=" + strTrackList +
                ", createdAt=" + createdAt +
                '}';
    }

    public static final Parcelable.Creator<Feed> CREATOR = new Parcelable.Creator<Feed>() {
        @Override
        public Feed createFromParcel(Parcel in) {
            return new Feed(in);
        }

        @Override
        public Feed[] newArray(int size) {
            return new Feed[size];
        }
    };
}
