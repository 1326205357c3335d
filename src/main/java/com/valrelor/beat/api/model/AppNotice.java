package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A notice shown once in a dialog: title, image and landing URI.
 */
public class AppNotice extends BeatModel {
    public static final Parcelable.Creator<AppNotice> CREATOR = new Parcelable.Creator<AppNotice>() {
        @Override
        public AppNotice createFromParcel(Parcel source) {
            return new AppNotice(source);
        }

        @Override
        public AppNotice[] newArray(int size) {
            return new AppNotice[size];
        }
    };

    @JsonProperty("id")
    private String id;
    @JsonProperty("title")
    private String title;
    @JsonProperty("image_url")
    private String imageUrl;
    @JsonProperty("landing")
    private String landing;

    public AppNotice() {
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

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLanding() {
        return landing;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(imageUrl);
        dest.writeString(landing);
    }

    protected AppNotice(Parcel in) {
        super(in);
        if (validParcelable) {
            id = in.readString();
            title = in.readString();
            imageUrl = in.readString();
            landing = in.readString();
        }
    }
}
