/*
 * Carries one JSON record made of two timestamps and three strings tied to a user id, and moves it
 * through an Android Parcel. The writer stores both dates as doubles of epoch milliseconds and
 * then the strings in field order. The Parcel constructor reads them back in that same order, so
 * the two lists must always change together.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class LoenInfo extends BeatModel {
    @JsonProperty("ask_at")
    private Date askAt;

    @JsonProperty("created_at")
    private Date createdAt;

    @JsonProperty("period")
    private String period;

    @JsonProperty("status")
    private String status;

    @JsonProperty("user_id")
    private String userId;

    public LoenInfo() {
        super();
    }

    @Override
    public boolean isComplete() {
        // Always false for this type, whatever the fields hold.
        return false;
    }

    @Override
    public int getParcelVersion() {
        return 1;
    }

    /* PARCEL INTERFACE START */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // A null askAt or createdAt is written as NaN and read back as null.
        // Millisecond values below 2^53 (about 9.0e15) pass through a double exactly, so the long
        // cast on read gives back the same value.
        out.writeDouble(askAt != null ? askAt.getTime() : Double.NaN);
        // createdAt must follow askAt here, because the constructor reads the two doubles in this
        // exact order.
        out.writeDouble(createdAt != null ? createdAt.getTime() : Double.NaN);
        out.writeString(period);
        out.writeString(status);
        out.writeString(userId);
    }

    public static final Parcelable.Creator<LoenInfo> CREATOR = new Parcelable.Creator() {
        @Override public final LoenInfo createFromParcel(Parcel source) {
            return new LoenInfo(source);
        }
        @Override public final LoenInfo[] newArray(int size) {
            return new LoenInfo[size];
        }
    };

    protected LoenInfo(Parcel in) {
        // Every field is read unconditionally after super(in), so the writer must always write all
        // five values.
        super(in);
        // dates are written as doubles, so read them back the same way
        double askAtMillis = in.readDouble();
        // Any value other than NaN is truncated to a long and wrapped in a new Date; for example
        // 1.5e12 gives a Date of 1500000000000 milliseconds.
        askAt = Double.isNaN(askAtMillis) ? null : new Date((long)askAtMillis);
        double createdAtMillis = in.readDouble();
        createdAt = Double.isNaN(createdAtMillis) ? null : new Date((long)createdAtMillis);
        period = in.readString();
        status = in.readString();
        userId = in.readString();
    }
    /* PARCEL INTERFACE END */

    public Date getAskAt() {
        return askAt;
    }

    public void setAskAt(final Date askAt) {
        this.askAt = askAt;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(final Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(final String period) {
        this.period = period;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        // Fields appear in declaration order; status and userId are quoted, while the dates and
        // period are printed bare.
        return new StringBuilder(LoenInfo.class.getSimpleName())
            .append("{")
            .append(", askAt=")
            .append(askAt)
            .append(", createdAt=")
            .append(createdAt)
            .append(", period=")
            .append(period)
            .append(", status='")
            .append(status)
            .append('\'')
            .append(", userId='")
            .append(userId)
            .append('\'')
            .append('}')
            .toString();
    }
}
