/*
 * Records that a user favorited a mix at a given time, filled from JSON and passed between Android
 * components as a Parcelable. Only the two ids have getters. createdAt is set through the
 * constructor or JSON and is read back only on the parcel path.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class MixFavorite extends BeatModel {
    @JsonProperty("mix_id")
    private String mixId;

    @JsonProperty("user_id")
    private String userId;

    @JsonProperty("created_at")
    private Date createdAt;

    public MixFavorite() {
        super();
    }

    public MixFavorite(final String mixId, final String userId, final Date createdAt) {
        super();

        this.mixId = mixId;
        this.userId = userId;
        this.createdAt = createdAt;
    }

    @JsonIgnore
    @Override
    public boolean isComplete() {
        // Always false for this type, whatever the fields hold.
        return false;
    }

    @Override
    public int getParcelVersion() {
        return 1;
    }

    public String getUserId() {
        return userId;
    }

    public String getMixId() {
        return mixId;
    }

    /* PARCEL INTERFACE START */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(mixId);
        out.writeString(userId);
        // Written after the ids through the base model's writeDate; the Parcel constructor reads
        // it with readDate in the same position.
        writeDate(out, createdAt);
    }

    protected MixFavorite(Parcel in) {
        super(in);
        // Nothing is read unless the inherited validParcelable flag is true after super(in);
        // otherwise all three fields stay null.
        if (validParcelable) {
            mixId = in.readString();
            userId = in.readString();
            createdAt = readDate(in);
        }
    }

    public static final Parcelable.Creator<MixFavorite> CREATOR = new Parcelable.Creator<MixFavorite>() {
        @Override
        public MixFavorite createFromParcel(Parcel in) {
            return new MixFavorite(in);
        }

        @Override
        public MixFavorite[] newArray(int size) {
            return new MixFavorite[size];
        }
    };
    /* PARCEL INTERFACE END */
}
