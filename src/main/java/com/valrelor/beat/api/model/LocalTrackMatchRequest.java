/*
 * LocalTrackMatchRequest carries what a local-track match needs: a request id, a track id, a
 * fingerprint, and artist, title and album. It is filled from JSON and can cross Parcels via
 * BeatModel. The Parcel constructor reads the six strings only when the base constructor marks the
 * parcel valid, in the order writeToParcel writes them. A TrackContent can be attached to the
 * object in memory, but it is kept out of both JSON and the Parcel.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.valrelor.beat.provider.contents.TrackContent;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LocalTrackMatchRequest extends BeatModel {

    @JsonProperty("request_id")
    private String requestId;

    @JsonProperty("track_id")
    private String trackId;

    @JsonProperty("finger_print")
    private String fingerPrint;

    private String artist;
    private String title;
    private String album;

    @Override
    public boolean isComplete() {
        // Returns false for every instance, whatever its fields hold.
        return false;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public String getFingerPrint() {
        return fingerPrint;
    }

    public void setFingerPrint(String fingerPrint) {
        this.fingerPrint = fingerPrint;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The six strings are written in declaration order; the Parcel constructor reads them back
        // in the same order.
        dest.writeString(requestId);
        dest.writeString(trackId);
        dest.writeString(fingerPrint);
        dest.writeString(artist);
        dest.writeString(title);
        dest.writeString(album);
    }

    @Override
    public int getParcelVersion() {
        return 3;
    }

    public LocalTrackMatchRequest() {

    }

    protected LocalTrackMatchRequest(Parcel in) {
        super(in);
        // On an invalid parcel all six strings stay null.
        if(!validParcelable) return;

        requestId = in.readString();
        trackId = in.readString();
        fingerPrint = in.readString();
        artist = in.readString();
        title = in.readString();
        album = in.readString();
    }

    public static final Parcelable.Creator<LocalTrackMatchRequest> CREATOR = new Parcelable.Creator<LocalTrackMatchRequest>() {
        public LocalTrackMatchRequest createFromParcel(Parcel in) {
            return new LocalTrackMatchRequest(in);
        }

        public LocalTrackMatchRequest[] newArray(int size) {
            return new LocalTrackMatchRequest[size];
        }
    };

    /* Track whose fingerprint is filled in later; neither serialized nor parceled */
    @JsonIgnore
    private TrackContent delayedFingerprintTrack;

    /**
     * Only this instance holds the reference; a copy rebuilt through CREATOR has a null
     * delayedFingerprintTrack.
     */
    public void setDelayedFingerprintTrack(TrackContent track) {
        this.delayedFingerprintTrack = track;
    }

    public TrackContent getDelayedFingerprintTrack() {
        return delayedFingerprintTrack;
    }

}
