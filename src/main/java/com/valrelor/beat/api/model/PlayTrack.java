/*
 * Holds one playback of a track by a user: start and end values, a start time, a playing flag and
 * a radio channel. It is filled from JSON by Jackson and carried as a Parcelable. writeToParcel
 * and the Parcel constructor handle the same eight fields in the same order, after the base
 * class's data. isComplete needs both the embedded track and its id.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.valrelor.beat.api.responses.BeatResultTypes;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class PlayTrack extends BeatModel {
    /**
     * Has no JsonProperty, but Jackson can bind it under the name id through the public getId and
     * setId.
     */
    private String id;
    @BeatResultTypes @JsonProperty("track") private Track track;
    @BeatResultTypes @JsonProperty("user") private User user;
    /**
     * start and end are stored as given; no method here checks or relates them.
     */
    @JsonProperty("start") private int start;
    @JsonProperty("end") private int end;
    @JsonProperty("started_at") private Date startedAt;
    @JsonProperty("playing") private boolean playing;
    @JsonProperty("radio_channel") private RadioChannel radioChannel;

    public PlayTrack() {}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Track getTrack() {
        return track;
    }

    public void setTrack(Track track) {
        this.track = track;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public Date getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(Date startedAt) {
        this.startedAt = startedAt;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Boolean isPlaying() {
        return playing;
    }

    public RadioChannel getRadioChannel() {
        return radioChannel;
    }

    public void setRadioChannel(RadioChannel radioChannel) {
        this.radioChannel = radioChannel;
    }

    @Override
    public boolean isComplete() {
        // A null track is reported as incomplete.
        return track != null && track.getId() != null;
    }

    @Override
    public int getParcelVersion() {
        return 3;
    }

    public static final Parcelable.Creator<PlayTrack> CREATOR = new Parcelable.Creator<PlayTrack>() {
        @Override public PlayTrack createFromParcel(Parcel source) {
            return new PlayTrack(source);
        }

        @Override public PlayTrack[] newArray(int size) {
            return new PlayTrack[size];
        }
    };

    @Override public void writeToParcel(Parcel dest, int flags) {
        // The base class writes first, matching super(in) in the Parcel constructor. The writes
        // that follow keep the order of the reads there.
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        dest.writeParcelable(track, flags);
        dest.writeParcelable(user, flags);
        dest.writeInt(start);
        dest.writeInt(end);
        writeDate(dest, startedAt);
        // playing goes out as int 1 or 0; the reader takes only 1 as true.
        dest.writeInt(playing ? 1 : 0);
        dest.writeParcelable(radioChannel, flags);
    }

    protected PlayTrack(Parcel in) {
        super(in);
        // On an invalid parcel track stays null, so a later isComplete call reports incomplete.
        if (!validParcelable) return;

        ClassLoader cl = getClassLoader();
        id = in.readString();
        track = in.readParcelable(cl);
        user = in.readParcelable(cl);
        start = in.readInt();
        end = in.readInt();
        startedAt = readDate(in);
        playing = in.readInt() == 1;
        // Read last because it is written last; moving either side alone would shift the values
        // read after it.
        radioChannel = in.readParcelable(cl);
    }

    @Override
    public String toString() {
        return "PlayTrack{" +
                "id='" + id + '\'' +
                ", track=" + track +
                ", user=" + user +
                ", start=" + start +
                ", end=" + end +
                ", startedAt=" + startedAt +
                ", playing=" + playing +
                ", radioChannel=" + radioChannel +
                '}';
    }
}
