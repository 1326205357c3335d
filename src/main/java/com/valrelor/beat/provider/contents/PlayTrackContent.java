/*
 * Holds one user's play of a track as keyed values in the inherited store. It can be built from a
 * parsed map, an API PlayTrack, a database cursor row, or a Parcel through CREATOR. The map,
 * PlayTrack and cursor constructors all go through the same private setters, so they write under
 * the same keys: user_id, track_id, duration, started_at, ended_at and playing, plus _id from a
 * cursor. update() copies another instance's fields in place, and equals() matches on user and
 * track only.
 */
package com.valrelor.beat.provider.contents;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.valrelor.beat.api.model.PlayTrack;
import com.valrelor.beat.api.model.RadioChannel;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PlayTrackContent extends BaseContent {

    public PlayTrackContent(Parcel parcel) {
        super(parcel);
    }

    public static final Parcelable.Creator<PlayTrackContent> CREATOR = new Parcelable.Creator<PlayTrackContent>() {
        @Override
        public final PlayTrackContent createFromParcel(Parcel parcel) {
            return new PlayTrackContent(parcel);
        }

        @Override
        public final PlayTrackContent[] newArray(int size) {
            return new PlayTrackContent[size];
        }
    };

    protected PlayTrackContent() {}

    /**
     * Builds from a map of strings. Duration arrives as text and goes through Integer.parseInt, so
     * a missing or non-numeric value throws NumberFormatException. The two dates and playing are
     * set only when their keys exist, so a map without them leaves those keys absent. Playing must
     * be a Boolean, not text.
     */
    public PlayTrackContent(Map<String, Object> map) {
        setUserId((String) map.get("user_id"));
        setTrackId((String) map.get("track_id"));
        setDuration(Integer.parseInt((String) map.get("duration")));
        if (map.containsKey("started_at")) {
            setStartedAt(parseDate((String) map.get("started_at")));
        }
        if (map.containsKey("ended_at")) {
            setEndedAt(parseDate((String) map.get("ended_at")));
        }
        if (map.containsKey("playing")) {
            setPlaying((Boolean) map.get("playing"));
        }
    }

    public PlayTrackContent(PlayTrack playTrack) {
        setUserId(playTrack.getUser().getId());
        setTrackId(playTrack.getTrack().getId());
        // The end time is derived rather than read: for a 215-second track, endedAt is startedAt
        // plus 215 * 1000 = 215000 ms.
        Date startedAt = playTrack.getStartedAt();
        int duration = playTrack.getTrack().getDuration();
        // duration is in seconds
        Date endedAt = new Date(startedAt.getTime() + duration * 1000);
        setDuration(duration);
        setStartedAt(startedAt);
        setEndedAt(endedAt);
        setPlaying(playTrack.isPlaying());
        // radioChannel lives in a plain field, not in the values store. Other constructors leave
        // it null, and update() does not copy it.
        radioChannel = playTrack.getRadioChannel();
    }

    /**
     * Reads the current row, so the cursor must already be positioned on a row. This is the only
     * constructor that stores _id, so only instances built here carry an id.
     */
    public PlayTrackContent(Cursor cursor) {
        Long id = cursor.getLong(cursor.getColumnIndex("_id"));
        values.put("_id", id);
        setTrackId(cursor.getString(cursor.getColumnIndex("track_id")));
        setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
        setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
        setStartedAt(getAsDate(cursor, cursor.getColumnIndex("started_at")));
        setEndedAt(getAsDate(cursor, cursor.getColumnIndex("ended_at")));
        // Playing is stored as an integer in the row; exactly 1 reads as true and any other value
        // reads as false.
        setPlaying(cursor.getInt(cursor.getColumnIndex("playing")) == 1);
    }


    public final Long getId() {
        return values.getAsLong("_id");
    }

    public final String getTrackId() {
        return values.getAsString("track_id");
    }

    private void setTrackId(String trackId) {
        values.put("track_id", trackId);
    }

    public final String getUserId() {
        return values.getAsString("user_id");
    }

    private void setUserId(String userId) {
        values.put("user_id", userId);
    }

    private void setDuration(int duration) {
        values.put("duration", duration);
    }

    private void setStartedAt(Date startedAt) {
        putContentValueAsDate(values, "started_at", startedAt);
    }

    private void setEndedAt(Date endedAt) {
        putContentValueAsDate(values, "ended_at", endedAt);
    }

    public final boolean isPlaying() {
        return values.getAsBoolean("playing");
    }

    private void setPlaying(boolean playing) {
        values.put("playing", playing);
    }

    /**
     * Overwrites this instance's fields with those of playTrack but keeps its own _id and
     * radioChannel. Duration is unboxed from the other store, so it must be present there. Dates
     * are copied by reading them back as Date and writing them through the same setters.
     */
    public final void update(PlayTrackContent playTrack) {
        setUserId(playTrack.getUserId());
        setTrackId(playTrack.getTrackId());
        setDuration(playTrack.values.getAsInteger("duration"));
        setStartedAt(getAsDate(playTrack.values, "started_at"));
        setEndedAt(getAsDate(playTrack.values, "ended_at"));
        setPlaying(playTrack.isPlaying());
    }

    public RadioChannel radioChannel;

    /**
     * Placeholder built through the map constructor: user and track id "0", duration 0 (parsed
     * from "0"), playing false, and no start or end date.
     */
    public static PlayTrackContent createEmpty() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("user_id", "0");
        map.put("track_id", "0");
        map.put("duration", "0");
        map.put("playing", false);
        return new PlayTrackContent(map);
    }

    @Override
    public boolean equals(Object o) {
        // Two plays match when both user id and track id match, so the same user playing the same
        // track twice compares equal regardless of times or _id.
        if (null != o && o instanceof PlayTrackContent) {
            PlayTrackContent pl = (PlayTrackContent) o;
            if (getUserId().equals(pl.getUserId()) && getTrackId().equals(pl.getTrackId())) {
                return true;
            }
        }
        return false;
    }
}
