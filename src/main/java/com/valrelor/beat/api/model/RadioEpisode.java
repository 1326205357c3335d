package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Date;

/**
 * One episode of a podcast channel; duration is in seconds.
 */
public class RadioEpisode extends BeatModel {
    public static final Parcelable.Creator<RadioEpisode> CREATOR = new Parcelable.Creator<RadioEpisode>() {
        @Override
        public RadioEpisode createFromParcel(Parcel source) {
            return new RadioEpisode(source);
        }

        @Override
        public RadioEpisode[] newArray(int size) {
            return new RadioEpisode[size];
        }
    };

    @JsonProperty("no")
    private int no;
    @JsonProperty("name")
    private String name;
    @JsonProperty("description")
    private String description;
    @JsonProperty("image_url")
    private String imageUrl;
    @JsonProperty("duration")
    private long duration;
    @JsonProperty("created_at")
    private Date createdAt;

    public RadioEpisode() {
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public int getParcelVersion() {
        return 1;
    }

    public int getNo() {
        return no;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public long getDuration() {
        return duration;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(no);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(imageUrl);
        dest.writeLong(duration);
        writeDate(dest, createdAt);
    }

    protected RadioEpisode(Parcel in) {
        super(in);
        if (validParcelable) {
            no = in.readInt();
            name = in.readString();
            description = in.readString();
            imageUrl = in.readString();
            duration = in.readLong();
            createdAt = readDate(in);
        }
    }
}
