/*
 * Describes one preset cover option with an id, an image url and a color string, mapped from JSON
 * into public fields and passed through Android Parcels. Mix.getSampleMixCoverIndex compares a
 * mix's cover url against the coverUrl of each preset in a list to find its position.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MixPresetCover extends BeatModel {
    @JsonProperty("preset_cover_id")
    public String presetCoverId;

    /**
     * Must be non-null for any preset in a list given to Mix.getSampleMixCoverIndex, which calls
     * equals on it.
     */
    @JsonProperty("cover_url")
    public String coverUrl;

    @JsonProperty("dominant_color")
    public String dominantColor;

    public MixPresetCover() {
        super();
    }

    @Override
    public boolean isComplete() {
        // Always true, whatever the fields hold.
        return true;
    }

    @Override
    public int getParcelVersion() {
        return 1;
    }

    @Override
    public String toString() {
        return "MixPresetCover {" +
                "presetCoverId='" + presetCoverId + '\'' +
                ", coverUrl='" + coverUrl + '\'' +
                ", dominantColor='" + dominantColor + '\'' +
                '}';
    }

    /* PARCEL INTERFACE START */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // The order is id, url, color, and the Parcel constructor reads them back in that same
        // order.
        out.writeString(presetCoverId);
        out.writeString(coverUrl);
        out.writeString(dominantColor);
    }

    public static final Parcelable.Creator<MixPresetCover> CREATOR = new Parcelable.Creator() {
        @Override
        public final MixPresetCover createFromParcel(Parcel source) {
            return new MixPresetCover(source);
        }
        @Override
        public final MixPresetCover[] newArray(int size) {
            return new MixPresetCover[size];
        }
    };

    protected MixPresetCover(Parcel in) {
        super(in);
        // Fields are read only when the inherited validParcelable flag is true after super(in);
        // otherwise all three stay null.
        if (validParcelable) {
            presetCoverId = in.readString();
            coverUrl = in.readString();
            dominantColor = in.readString();
        }
    }
    /* PARCEL INTERFACE END */
}
