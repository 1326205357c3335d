/*
 * Holds one cover image URL, read from the "cover_url" JSON key, and carries it through an Android
 * Parcel after the BeatModel base data. isComplete returns false for every instance.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RadioSectionChannelCover extends BeatModel {

    @Override
    public boolean isComplete() {
        return false;
    }

    @JsonProperty("cover_url")
    private String coverUrl;

    @Override
    public int getParcelVersion() { return 0; }

    /**
     * Reads the base part first and then the URL, in the same order writeToParcel writes them, so
     * the two methods must change together.
     */
    protected RadioSectionChannelCover(Parcel in) {
        super(in);
        coverUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(coverUrl);
    }

    public RadioSectionChannelCover() { }

    public String getCoverUrl() { return this.coverUrl; }

    public static final Parcelable.Creator<RadioSectionChannelCover> CREATOR = new Parcelable.Creator() {
        @Override
        public RadioSectionChannelCover createFromParcel(Parcel source) { return new RadioSectionChannelCover(source); }
        @Override
        public RadioSectionChannelCover[] newArray(int size) { return new RadioSectionChannelCover[size]; }
    };

}
