package com.valrelor.beat.provider.contents;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.valrelor.beat.api.model.MixTrack;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * One track of a mix, a row of "mix_tracks" keyed by (mix_id, track_id). position orders the
 * tracks within the mix.
 */
public class MixTrackContent extends BaseContent {
    public static final Parcelable.Creator<MixTrackContent> CREATOR = new Parcelable.Creator<MixTrackContent>() {
        @Override
        public MixTrackContent createFromParcel(Parcel parcel) {
            return new MixTrackContent(parcel);
        }

        @Override
        public MixTrackContent[] newArray(int size) {
            return new MixTrackContent[size];
        }
    };

    public MixTrackContent(Parcel parcel) {
        super(parcel);
    }

    public MixTrackContent(MixTrack mixTrack) {
        setMixId(mixTrack.getMixId());
        setKey(mixTrack.getTrackId());
        setPosition(mixTrack.getPosition());
        setVoiceCaptionUrl(mixTrack.getVoiceCaptionUrl());
        setCreatedAt(mixTrack.getCreatedAt());
    }

    /**
     * From a sync item, whose keys are the column names.
     */
    public MixTrackContent(Map<String, Object> item) {
        setMixId((String) item.get("mix_id"));
        setKey((String) item.get("track_id"));
        Object position = item.get("position");
        setPosition(position instanceof Number ? ((Number) position).intValue() : 0);
        setVoiceCaptionUrl((String) item.get("voice_caption_url"));
        setCreatedAt(parseDate((String) item.get("created_at")));
    }

    public MixTrackContent(Cursor c) {
        setMixId(c.getString(c.getColumnIndex("mix_id")));
        setKey(c.getString(c.getColumnIndex("track_id")));
        setPosition(c.getInt(c.getColumnIndex("position")));
        setVoiceCaptionUrl(c.getString(c.getColumnIndex("voice_caption_url")));
        setCreatedAt(getAsDate(c, c.getColumnIndex("created_at")));
    }

    public final String getMixId() {
        return values.getAsString("mix_id");
    }

    private void setMixId(String mixId) {
        values.put("mix_id", mixId);
    }

    /**
     * The track id of this entry.
     */
    public final String getKey() {
        return values.getAsString("track_id");
    }

    public final String getTrackId() {
        return getKey();
    }

    private void setKey(String trackId) {
        values.put("track_id", trackId);
    }

    public final int getPosition() {
        Integer position = values.getAsInteger("position");
        return position == null ? 0 : position;
    }

    public final void setPosition(int position) {
        values.put("position", position);
    }

    public final String getVoiceCaptionUrl() {
        return values.getAsString("voice_caption_url");
    }

    public final void setVoiceCaptionUrl(String voiceCaptionUrl) {
        values.put("voice_caption_url", voiceCaptionUrl);
    }

    public final Date getCreatedAt() {
        return getAsDate(values, "created_at");
    }

    private void setCreatedAt(Date createdAt) {
        putContentValueAsDate(values, "created_at", createdAt);
    }

    /**
     * The API model of this entry, for sending an edited track list.
     */
    public final MixTrack getMixTrack() {
        MixTrack mixTrack = new MixTrack();
        mixTrack.setMixId(getMixId());
        mixTrack.setTrackId(getKey());
        mixTrack.setPosition(getPosition());
        mixTrack.setVoiceCaptionUrl(getVoiceCaptionUrl());
        mixTrack.setCreatedAt(getCreatedAt());
        return mixTrack;
    }

    /**
     * Takes every value of mixTrack over this one's.
     */
    public final void update(MixTrackContent mixTrack) {
        values.putAll(mixTrack.values);
    }

    public static List<String> newListByTrackId(List<MixTrackContent> mixTracks) {
        List<String> trackIds = new ArrayList<String>(mixTracks.size());
        for (MixTrackContent mixTrack : mixTracks) {
            trackIds.add(mixTrack.getKey());
        }
        return trackIds;
    }

    /**
     * Track ids in mix order, leaving out tracks that are unknown or can be played neither from
     * the server nor from a local file.
     */
    public static List<String> newListByTrackIdExceptDisabledTrack(List<MixTrackContent> mixTracks, Map<String, TrackContent> tracks) {
        List<String> trackIds = new ArrayList<String>(mixTracks.size());
        for (MixTrackContent mixTrack : mixTracks) {
            TrackContent track = tracks.get(mixTrack.getKey());
            if (track != null && (track.isAvailable() || track.hasLocalAudio())) {
                trackIds.add(mixTrack.getKey());
            }
        }
        return trackIds;
    }

    /**
     * The mix tracks in the order of trackIds (the play order); ids without an entry are skipped.
     */
    public static List<MixTrackContent> reorder(List<MixTrackContent> mixTracks, List<String> trackIds) {
        List<MixTrackContent> ordered = new ArrayList<MixTrackContent>(trackIds.size());
        for (String trackId : trackIds) {
            for (MixTrackContent mixTrack : mixTracks) {
                if (trackId != null && trackId.equals(mixTrack.getKey())) {
                    ordered.add(mixTrack);
                    break;
                }
            }
        }
        return ordered;
    }
}
