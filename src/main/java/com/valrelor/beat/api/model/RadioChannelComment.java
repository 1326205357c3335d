package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.valrelor.beat.provider.contents.UserContent;
import java.util.Date;

/**
 * A listener comment on a radio channel.
 */
public class RadioChannelComment extends BeatModel {
    public static final Parcelable.Creator<RadioChannelComment> CREATOR = new Parcelable.Creator<RadioChannelComment>() {
        @Override
        public RadioChannelComment createFromParcel(Parcel source) {
            return new RadioChannelComment(source);
        }

        @Override
        public RadioChannelComment[] newArray(int size) {
            return new RadioChannelComment[size];
        }
    };

    @JsonProperty("id")
    private String id;
    @JsonProperty("user_id")
    private String userId;
    @JsonProperty("body")
    private String body;
    @JsonProperty("created_at")
    private Date createdAt;
    /** The writer, filled in by the client; not sent by the server nor parcelled. */
    @JsonIgnore
    private UserContent user;

    public RadioChannelComment() {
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

    public String getUserId() {
        return userId;
    }

    public String getBody() {
        return body;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public UserContent getUser() {
        return user;
    }

    public void setUser(UserContent user) {
        this.user = user;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        dest.writeString(userId);
        dest.writeString(body);
        writeDate(dest, createdAt);
    }

    protected RadioChannelComment(Parcel in) {
        super(in);
        if (validParcelable) {
            id = in.readString();
            userId = in.readString();
            body = in.readString();
            createdAt = readDate(in);
        }
    }
}
