/*
 * Links one track to a mix at a position, filled from JSON by Jackson and carried as a Parcelable.
 * setTrackProperty keeps trackId in step with the embedded Track. The Parcel constructor reads
 * fields in exactly the order writeToParcel writes them, after the base class's data.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.valrelor.beat.api.responses.BeatResultTypes;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class MixTrack extends BeatModel {

    @JsonProperty("mix_id") private String mixId;
    /**
     * No JsonProperty here, so this is filled through setTrackId or setTrackProperty.
     */
    private String trackId;
    @BeatResultTypes @JsonProperty("track") private Track track;
    private int position;
    @JsonProperty("created_at") private Date createdAt;
    @JsonProperty("voice_caption_url") private String voiceCaptionUrl;

    public MixTrack() {}

    /**
     * Completeness rests only on createdAt; a MixTrack with ids and a track but no creation date
     * counts as incomplete.
     */
    @Override public boolean isComplete() {
        return getCreatedAt() != null;
    }

    @Override
    public int getParcelVersion() {
        return 1;
    }

    public String getMixId() {
        return mixId;
    }

    public void setMixId(String mixId) {
        this.mixId = mixId;
    }

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @JsonIgnore public Track getTrackProperty() {
        return track;
    }

    /**
     * A non-null track overwrites trackId with its id; a null track clears the track but keeps the
     * old trackId. Writing the track field any other way leaves trackId as it was.
     */
    @JsonIgnore public void setTrackProperty(Track track) {
        this.track = track;
        if (track != null) setTrackId(track.getId());
    }

    public String getVoiceCaptionUrl() {
        return voiceCaptionUrl;
    }

    public void setVoiceCaptionUrl(String voiceCaptionUrl) {
        this.voiceCaptionUrl = voiceCaptionUrl;
    }

    @Override
    public String toString() {
        // The embedded track is left out of this text.
        return "MixTrack{" +
                "mixId='" + mixId + '\'' +
                ", trackId='" + trackId + '\'' +
                ", position=" + position +
                ", voiceCaptionUrl='" + voiceCaptionUrl + '\'' +
                ", createdAt=" + createdAt +
                '}';
    }

    protected MixTrack(Parcel in) {
        super(in);

        if (!validParcelable) return;

        this.mixId = in.readString();
        this.trackId = in.readString();
        this.track = (Track) in.readParcelable(getClassLoader());
        this.createdAt = readDate(in);
        this.voiceCaptionUrl = in.readString();
        // position is read last because writeToParcel writes it last, after voiceCaptionUrl, not
        // in field declaration order.
        position = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(mixId);
        dest.writeString(trackId);
        dest.writeParcelable(track, flags);
        writeDate(dest, createdAt);
        dest.writeString(voiceCaptionUrl);
        dest.writeInt(position);
    }

    public static final Parcelable.Creator<MixTrack> CREATOR = new Parcelable.Creator<MixTrack>() {
        @Override public MixTrack createFromParcel(Parcel source) {
            return new MixTrack(source);
        }

        @Override public MixTrack[] newArray(int size) {
            return new MixTrack[size];
        }
    };
}
