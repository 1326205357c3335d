/*
 * Crew membership record holding ids, trial and subscription flags, a month count, and creation,
 * expiry and subscription dates. It is bound from JSON through field annotations and passed as a
 * versioned Parcelable through BeatModel. Two values are derived from the dates: the whole days
 * left until expiry and a voucher name chosen by the length of the membership.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class BeatCrew extends BeatModel {
    /**
     * Always complete; no field is required.
     */
    @Override public boolean isComplete() {
        return true;
    }

    @Override public int getParcelVersion() {
        return 6;
    }

    /**
     * Each field names its JSON key explicitly; getter and setter names such as getCreateDate do
     * not match those keys.
     */
    @JsonProperty("id") private int crewId;
    @JsonProperty("user_id") private int userId;
    @JsonProperty("trial") private boolean trial;
    @JsonProperty("months") private int months;
    @JsonProperty("created_at") private Date createdAt;
    @JsonProperty("expired_at") private Date expiredAt;
    @JsonProperty("expired") private boolean expired;
    @JsonProperty("is_subscription") private boolean isSubscription;
    @JsonProperty("subscribed_at") private Date subscribedAt;
    @JsonProperty("unsubscription_planned") private boolean unsubscriptionPlanned;
    @JsonProperty("unsubscribeable") private boolean unsubscribeable;

    /**
     * Fills every field in declaration order. Argument order must match exactly, because several
     * arguments are same-typed booleans and dates that the compiler cannot tell apart.
     */
    public BeatCrew(int crewId, int userId, boolean trial, int months, Date createdAt, Date expiredAt, boolean expired, boolean isSubscription, Date subscribedAt, boolean unsubscriptionPlanned, boolean unsubscribeable) {
        this.crewId = crewId;
        this.userId = userId;
        this.trial = trial;
        this.months = months;
        this.createdAt = createdAt;
        this.expiredAt = expiredAt;
        this.expired = expired;
        this.isSubscription = isSubscription;
        this.subscribedAt = subscribedAt;
        this.unsubscriptionPlanned = unsubscriptionPlanned;
        this.unsubscribeable = unsubscribeable;
    }

    public BeatCrew() {

    }

    //Setter
    public void setCrewId(int crewId) { this.crewId = crewId; }

    public void setUserId(int userId) { this.userId = userId; }

    public void setTrial(boolean trial) { this.trial = trial; }

    public void setMonths(int months) { this.months = months; }

    public void setCreateDate(Date createDate) { this.createdAt = createDate; }

    public void setExpireDate(Date expireDate) { this.expiredAt = expireDate; }

    public void setExpired(boolean expired) { this.expired = expired; }

    public void setSubscription(boolean subscription) { isSubscription = subscription; }

    public void setSubscribedAt(Date subscribedAt) { this.subscribedAt = subscribedAt; }

    public void setUnsubscriptionPlanned(boolean unsubscriptionPlanned) {
        this.unsubscriptionPlanned = unsubscriptionPlanned;
    }

    public void setUnsubscribeable(boolean unsubscribeable) { this.unsubscribeable = unsubscribeable; }


    //Getter
    public int getCrewId() { return crewId; }

    public int getUserId() { return userId; }

    public boolean isTrial() { return trial; }

    public int getMonths() { return months; }

    public Date getCreateDate() { return createdAt; }

    public Date getExpireDate() { return expiredAt; }

    public boolean isExpired() { return expired; }

    public boolean isSubscription() { return isSubscription; }

    public Date getSubscribedAt() { return subscribedAt; }

    public boolean isUnsubscriptionPlanned() {
        return unsubscriptionPlanned;
    }

    public boolean isUnsubscribeable() { return unsubscribeable; }

    // 유료크루 남은 기간을 계산한다. (단위는 일)
    public int getRemainedDays() {
        // The time is read once, so the null-or-past check and the subtraction use the same
        // instant.
        long nowMilli = System.currentTimeMillis();
        // A null expiry, or one already in the past, yields 0 and never a negative count.
        if (expiredAt == null || nowMilli > expiredAt.getTime()) {
            return 0;
        }
        // Dividing by a double keeps the fraction for ceil, so 36 hours left is 1.5 days and
        // rounds up to 2; any part of a day counts as a full day.
        return (int) Math.ceil((expiredAt.getTime() - nowMilli) / (1000d * 60 * 60 * 24));
    }

    public String getCurrentVoucherName() {
        // No voucher name is given for expired crews or when either date is missing.
        if (expired || (createdAt == null || expiredAt == null)) {
            return null;
        }

        long interval = expiredAt.getTime() - createdAt.getTime();
        // The L suffix keeps the 30-day threshold of 2,592,000,000 ms in long arithmetic; computed
        // as an int it would overflow. A 31-day span returns the yearly name.
        if (interval > 1000L * 60 * 60 * 24 * 30) {
            return "crew1year";
        } else {  // 30일 이하일 때
            return "crew1month";
        }
    }


    //Parcelable
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as 1 or 0 ints and read back with == 1. Fields must stay in this
        // order to match the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeInt(this.crewId);
        dest.writeInt(this.userId);
        dest.writeInt(this.trial ? 1 : 0);
        dest.writeInt(this.months);
        writeDate(dest, this.createdAt);
        writeDate(dest, this.expiredAt);
        dest.writeInt(this.expired ? 1 : 0);
        dest.writeInt(this.isSubscription ? 1 : 0);
        writeDate(dest, this.subscribedAt);
        dest.writeInt(this.unsubscriptionPlanned ? 1 : 0);
        dest.writeInt(this.unsubscribeable ? 1 : 0);
    }

    /**
     * Skips all field reads when validParcelable is false after super(src), leaving defaults such
     * as false flags and null dates.
     */
    public BeatCrew(Parcel src) {
        super(src);
        if (validParcelable) {
            this.crewId = src.readInt();
            this.userId = src.readInt();
            this.trial = src.readInt() == 1;
            this.months = src.readInt();
            this.createdAt = readDate(src);
            this.expiredAt = readDate(src);
            this.expired = src.readInt() == 1;
            this.isSubscription = src.readInt() == 1;
            this.subscribedAt = readDate(src);
            this.unsubscriptionPlanned = src.readInt() == 1;
            this.unsubscribeable = src.readInt() == 1;
        }
    }

    @Override
    public String toString() {
        return "BeatCrew{" +
                "crewId=" + crewId +
                ", userId=" + userId +
                ", trial=" + trial +
                ", months=" + months +
                ", createdAt=" + createdAt +
                ", expiredAt=" + expiredAt +
                ", expired=" + expired +
                ", isSubscription=" + isSubscription +
                ", subscribedAt=" + subscribedAt +
                ", unsubscriptionPlanned=" + unsubscriptionPlanned +
                ", unsubscribeable=" + unsubscribeable +
                '}';
    }

    /**
     * Android uses this to rebuild BeatCrew values from parcels through the Parcel constructor
     * above.
     */
    public static final Parcelable.Creator<BeatCrew> CREATOR = new Parcelable.Creator<BeatCrew>() {
        @Override public BeatCrew createFromParcel(Parcel source) {
            return new BeatCrew(source);
        }

        @Override public BeatCrew[] newArray(int size) {
            return new BeatCrew[size];
        }
    };
}
