package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Date;

/**
 * A track review (server type "track_comment").
 */
public class Review extends BeatModel {
    public static final Parcelable.Creator<Review> CREATOR = new Parcelable.Creator<Review>() {
        @Override
        public Review createFromParcel(Parcel source) {
            return new Review(source);
        }

        @Override
        public Review[] newArray(int size) {
            return new Review[size];
        }
    };

    @JsonProperty("id")
    private String id;
    @JsonProperty("track_id")
    private String trackId;
    @JsonProperty("user_id")
    private String userId;
    @JsonProperty("body")
    private String body;
    @JsonProperty("likes")
    private String[] likes;
    @JsonProperty("created_at")
    private Date createdAt;
    @JsonProperty("sticker_id")
    private int stickerId;
    @JsonProperty("comments_count")
    private Integer commentsCount;

    public Review() {
    }

    @Override
    public boolean isComplete() {
        return id != null;
    }

    @Override
    public int getParcelVersion() {
        return 1;
    }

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

    public String[] getLikes() {
        return likes;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public int getStickerId() {
        return stickerId;
    }

    public Integer getCommentsCount() {
        return commentsCount;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        dest.writeString(trackId);
        dest.writeString(userId);
        dest.writeString(body);
        dest.writeStringArray(likes);
        writeDate(dest, createdAt);
        dest.writeInt(stickerId);
        dest.writeValue(commentsCount);
    }

    protected Review(Parcel in) {
        super(in);
        if (validParcelable) {
            id = in.readString();
            trackId = in.readString();
            userId = in.readString();
            body = in.readString();
            likes = in.createStringArray();
            createdAt = readDate(in);
            stickerId = in.readInt();
            commentsCount = (Integer) in.readValue(null);
        }
    }
}
