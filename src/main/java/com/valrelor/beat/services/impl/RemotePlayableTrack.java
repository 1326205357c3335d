/*
 * Wraps a track as a playable item keyed by a String id, so the player can handle remote tracks.
 * It reads the track's fields into the shared playable base and rebuilds the item from a Parcel
 * through CREATOR. The base class sets the parcel layout, and the two playableId hooks fill in how
 * the id is stored.
 */
package com.valrelor.beat.services.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.valrelor.beat.provider.contents.TrackContent;

public class RemotePlayableTrack extends AbstractPlayableTrack<String> {
    public RemotePlayableTrack(TrackContent track) {
        // The track id fills both of the first two slots. Duration is multiplied by 1000, so 215
        // becomes 215000. The bought flag is true only when getBought() returns exactly 2.
        super(track.getId(), track.getId(), track.getAudioUrl(), track.getAlbumArtUri(), track.getCoverArtistNamesString(), track.getName(), track.getAlbumName(), track.getAlbumId(), track.getDuration() * 1000, track.getBought() == 2, track.hasLocalAudio(), track.isFreeForAod(), track.isFreeForMp3());
    }

    public RemotePlayableTrack(TrackContent track, String voiceCaptionUrl) {
        this(track);
        // Runs after this(track), so it overrides whatever caption URL the base left set.
        this.voiceCaptionUrl = voiceCaptionUrl;
    }

    public RemotePlayableTrack(Parcel source) {
        super(source);
    }

    public RemotePlayableTrack(String playableId, String title, String url, String imageUrl, String artist, String caption, String album, String albumImageUrl, int duration, boolean hasRight, boolean existsInLocal) {
        super(playableId, title, url, imageUrl, artist, caption, album, null, duration, true, false, false, false);
    }

    @Override
    protected void readPlayableId(Parcel source) {
        // Must read exactly what writePlayableIdToParcel writes, as one String, or every field
        // read after it shifts.
        playableId = source.readString();
    }

    @Override
    protected void writePlayableIdToParcel(Parcel dest) {
        dest.writeString(playableId);
    }

    /**
     * Android looks up this static field by name to rebuild a track from a Parcel;
     * createFromParcel goes through the Parcel constructor.
     */
    public static final Parcelable.Creator<RemotePlayableTrack> CREATOR = new Parcelable.Creator<RemotePlayableTrack>() {
        @Override
        public RemotePlayableTrack createFromParcel(Parcel source) {
            return new RemotePlayableTrack(source);
        }

        @Override
        public RemotePlayableTrack[] newArray(int size) {
            return new RemotePlayableTrack[size];
        }
    };
}
