package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A promotion banner of the radio home: an image that opens its landing URI.
 */
public class AppBanner extends BeatModel {
    public static final Parcelable.Creator<AppBanner> CREATOR = new Parcelable.Creator<AppBanner>() {
        @Override
        public AppBanner createFromParcel(Parcel source) {
            return new AppBanner(source);
        }

        @Override
        public AppBanner[] newArray(int size) {
            return new AppBanner[size];
        }
    };

    @JsonProperty("id")
    private String id;
    @JsonProperty("image_url")
    private String imageUrl;
    @JsonProperty("landing")
    private String landing;

    public AppBanner() {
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
        dest.writeString(imageUrl);
        dest.writeString(landing);
    }

    protected AppBanner(Parcel in) {
        super(in);
        if (validParcelable) {
            id = in.readString();
            imageUrl = in.readString();
            landing = in.readString();
        }
    }
}
