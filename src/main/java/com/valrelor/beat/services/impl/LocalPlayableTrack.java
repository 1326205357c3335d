/*
 * Adapts a track found on the device into a playable whose id is the track's numeric id, parcelled
 * as a long.
 */
package com.valrelor.beat.services.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.valrelor.beat.match.LocalTrack;

public class LocalPlayableTrack extends AbstractPlayableTrack<Long> {

    public LocalPlayableTrack(LocalTrack localTrack) {
        super(localTrack.id, Long.toString(localTrack.id), localTrack.uri, String.format("file://%s", localTrack.albumArt),
                localTrack.artist, localTrack.title, localTrack.album, Long.toString(0), (int)localTrack.duration, true, true, true, true);
    }
    public LocalPlayableTrack(Parcel source) {
        super(source);
    }

    @Override
    protected void readPlayableId(Parcel source) {
        // Reads a long to match writePlayableIdToParcel; the base Parcel constructor calls this
        // before the other fields.
        playableId = source.readLong();
    }

    @Override
    protected void writePlayableIdToParcel(Parcel dest) {
        dest.writeLong(playableId);
    }

    public static final Parcelable.Creator<LocalPlayableTrack> CREATOR = new Parcelable.Creator() {
        @Override
        public LocalPlayableTrack createFromParcel(Parcel in) {
            return new LocalPlayableTrack(in);
        }

        @Override
        public LocalPlayableTrack[] newArray(int size) {
            return new LocalPlayableTrack[size];
        }
    };
}
