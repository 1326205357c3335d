/*
 * Holds one cover image entry: a track id, an album id and a cover URL. It is mapped from JSON and
 * carried through a Parcel after the BeatModel part, in the order trackId, albumId, coverUrl.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RadioChannelCover extends BeatModel {


    @JsonProperty("track_id")
    private String trackId;

    @JsonProperty("album_id")
    private String albumId;

    @JsonProperty("cover_url")
    private String coverUrl;

    @Override
    public boolean isComplete() {
        return false;
    }

    @Override
    public int getParcelVersion() {
        return 0;
    }

    public RadioChannelCover() {}

    /**
     * Reads the three strings in the same order writeToParcel writes them.
     */
    protected RadioChannelCover(Parcel in) {
        super(in);

        trackId = in.readString();
        albumId = in.readString();
        coverUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(trackId);
        dest.writeString(albumId);
        dest.writeString(coverUrl);
    }

    public String getTrackId() {
        return trackId;
    }

    public String getAlbumId() {
        return albumId;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    /**
     * Joins the track id and cover URL with no separator. trackId 12 with coverUrl a.jpg gives
     * 12a.jpg, and a null part appears as the text null.
     */
    public String getUniqueKey() {
        return trackId + coverUrl;
    }

    /**
     * Builds a cover from a track id and URL without going through JSON. albumId stays null.
     */
    public static RadioChannelCover getMockRadioChannelCover(String trackId, String coverUrl) {
        RadioChannelCover mockRadioChannelCover = new RadioChannelCover();
        mockRadioChannelCover.trackId = trackId;
        mockRadioChannelCover.coverUrl = coverUrl;

        return mockRadioChannelCover;
    }

    public static final Parcelable.Creator<RadioChannelCover> CREATOR = new Parcelable.Creator<RadioChannelCover>() {
        @Override
        public RadioChannelCover createFromParcel(Parcel in) {
            return new RadioChannelCover(in);
        }

        @Override
        public RadioChannelCover[] newArray(int size) {
            return new RadioChannelCover[size];
        }
    };
}
