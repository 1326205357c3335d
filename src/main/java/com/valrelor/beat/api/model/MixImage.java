package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An image uploaded for a mix cover.
 */
public class MixImage extends BeatModel {
    public static final Parcelable.Creator<MixImage> CREATOR = new Parcelable.Creator<MixImage>() {
        @Override
        public MixImage createFromParcel(Parcel source) {
            return new MixImage(source);
        }

        @Override
        public MixImage[] newArray(int size) {
            return new MixImage[size];
        }
    };

    @JsonProperty("id")
    private String id;
    @JsonProperty("url")
    private String url;

    public MixImage() {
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

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "MixImage{" + id + ", " + url + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        dest.writeString(url);
    }

    protected MixImage(Parcel in) {
        super(in);
        if (validParcelable) {
            id = in.readString();
            url = in.readString();
        }
    }
}
