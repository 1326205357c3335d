/*
 * Wraps a radio stream or a radio ad as a remote playable with a string id, keeping the source
 * stream object so isAd can tell ads apart. Each constructor fills the shared fields from a
 * different source and then overrides some of them directly, such as artist, duration, voice
 * caption URL, audio URL and rights.
 */
package com.valrelor.beat.services.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.valrelor.beat.api.model.AbstractStream;
import com.valrelor.beat.api.model.RadioAdStreamCompat;
import com.valrelor.beat.api.model.RadioStream;
import com.valrelor.beat.provider.contents.TrackContent;

public class RadioStreamPlayable extends RemotePlayableTrack {
    /**
     * Null after unparcelling because the Parcel constructor does not restore it, and isAd then
     * returns false.
     */
    public final AbstractStream radioStream;
    private final boolean hasSignal;

    public RadioStreamPlayable(RadioAdStreamCompat rs) {
        super(rs.getId(), null, rs.getStreamUrl(), rs.getCoverUrl(), null, rs.getName(), null, null, -1, true, false);
        artist = rs.getDescription(); // an ad keeps its description in the artist field
        radioStream = rs;
        hasSignal = false;

        // Keeps the duration set by the super constructor unless the ad reports a positive one.
        if (rs.getDuration() > 0) {
            duration = rs.getDuration();
        }
    }

    public RadioStreamPlayable(RadioStream rs, String voiceCaptionUrl) {
        super(rs.getId(), rs.getTrackId(), rs.getStreamUrl(), rs.getCoverUrl(), null, rs.getName(), rs.getAlbumName(), null, -1, true, false);
        // Scaled by 1000, so a stream value of 215 becomes 215000.
        duration = rs.getDuration() * 1000;
        radioStream = rs;
        this.voiceCaptionUrl = voiceCaptionUrl;
        artist = rs.getArtistName();
        hasSignal = false;
    }

    public RadioStreamPlayable(RadioStream rs, boolean isCaptionStream) {
        super(rs.getId(), rs.getTrackId(), rs.getStreamUrl(), rs.getCoverUrl(), rs.getArtistName(), rs.getName(), null, null, rs.getDuration(), true, false);
        radioStream = rs;
        this.isCaptionStream = true;
        this.isVoiceCaption = rs.isVoiceCaption();
        rs.isVideoCaption();
        channelId = rs.getChannelId();
        episode = rs.getEpisode();
        hasSignal = false;
    }

    private RadioStreamPlayable(TrackContent t, RadioStream rs) {
        super(t);
        artist = rs.getArtistName();
        radioStream = rs;
        hasSignal = false;
    }

    public RadioStreamPlayable(TrackContent t, RadioStream rs, String streamUrl, boolean hasRights) {
        this(t, rs);
        voiceCaptionUrl = rs.getVoiceCaptionUrl();
        // The given stream URL and rights replace what the track content supplied, and the voice
        // caption URL is taken from the stream.
        audioUrl = streamUrl;
        this.hasRights = hasRights;
    }

    protected RadioStreamPlayable(Parcel source) {
        super(source);
        radioStream = null;
        hasSignal = false;
    }

    @Override
    protected void readPlayableId(Parcel source) {
        // Reads the id as a string to match writePlayableIdToParcel. The base constructor calls
        // this before this class's own fields are assigned.
        playableId = source.readString();
    }

    @Override
    protected void writePlayableIdToParcel(Parcel dest) {
        dest.writeString(playableId);
    }

    public static final Parcelable.Creator<RadioStreamPlayable> CREATOR = new Parcelable.Creator() {
        @Override
        public RadioStreamPlayable createFromParcel(Parcel in) {
            return new RadioStreamPlayable(in);
        }

        @Override
        public RadioStreamPlayable[] newArray(int size) {
            return new RadioStreamPlayable[size];
        }
    };

    public final boolean isAd() {
        // Decided only by the runtime type of the source stream.
        return radioStream != null && radioStream instanceof RadioAdStreamCompat;
    }
}
