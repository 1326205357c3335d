package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * A voucher as returned by the server. The TYPE_ constants are the name values for each kind.
 */
public class Voucher extends BeatModel {

    public static final Parcelable.Creator<Voucher> CREATOR = new Parcelable.Creator<Voucher>() {
        public final Voucher createFromParcel(Parcel in) {
            return new Voucher(in);
        }

        public final Voucher[] newArray(int size) {
            return new Voucher[size];
        }
    };

    @JsonProperty
    int id;
    public int getId() {
        return id;
    }

    @JsonProperty
    String name;
    /** One month crew voucher */
    public static final String TYPE_CREW_1_MONTH = "crew1month";
    /** One year crew voucher */
    public static final String TYPE_CREW_1_YEAR = "crew1year";
    /** 250 heart points */
    public static final String TYPE_HEART_250 = "heart250";
    /** 30 minute download voucher */
    public static final String TYPE_DOWNLOAD_30 = "download30m";
    /** 100 minute download voucher */
    public static final String TYPE_DOWNLOAD_100 = "download100m";

    @JsonProperty("created_at")
    Date createdAt;

    @JsonProperty("expired_at")
    Date expiredAt;

    @JsonProperty("point")
    int point;

    @JsonProperty("voucher_point")
    int voucherPoint;

    public Voucher() {
    }

    public void setId(int id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get the date of purchase
     *
     * @return date of purchase
     */
    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * Expiration date it returns
     *
     * @return expiration date
     */
    public Date getExpiredAt() {
        return expiredAt;
    }

    /**
     * Return points of the voucher
     *
     * @return points
     */
    public int getPoint() {
        return point;
    }

    /**
     * Return voucher points
     *
     * @return voucher points
     */
    public int getVoucherPoint() {
        return voucherPoint;
    }

    /**
     * Return whether voucher has been expired
     *
     * @return Whether voucher has been expired
     */
    public boolean isExpired() {
        // A null expiry never expires; an expiry equal to the current time already counts as
        // expired.
        return expiredAt != null && expiredAt.getTime() <= new Date().getTime();
    }

    @Override
    public boolean isComplete() {
        // Complete once a name is present, whatever the id, dates or points hold.
        return (getName() != null);
    }

    @Override
    public int getParcelVersion() {
        return 1;
    }

    /**
     * Voucher を Parcelable から stream へ
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The Parcel constructor reads these back in this exact order: id, name, both dates, then
        // both point values.
        dest.writeInt(id);
        dest.writeString(name);
        writeDate(dest, createdAt);
        writeDate(dest, expiredAt);
        dest.writeInt(point);
        dest.writeInt(voucherPoint);
    }

    /**
     * Voucher を stream から Parcelable へ
     */
    protected Voucher(Parcel in) {
        super(in);
        // An invalid parcel leaves id and both point values at 0, and name and dates null.
        if (validParcelable) {
            id = in.readInt();
            name = in.readString();
            createdAt = readDate(in);
            expiredAt = readDate(in);
            point = in.readInt();
            voucherPoint = in.readInt();
        }
    }
}
