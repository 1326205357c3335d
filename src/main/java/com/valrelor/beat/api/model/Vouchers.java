/*
 * Groups the is_subscription and unsubscription_planned flags, a point total, the subscribed_at
 * date and a list of Voucher entries. Jackson fills it from JSON, and it moves between components
 * as a Parcelable. writeToParcel and the Parcel constructor share one field order, and the voucher
 * list is rebuilt through Voucher.CREATOR.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.valrelor.beat.api.responses.BeatResultTypes;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;

public class Vouchers extends BeatModel {

    public static final Parcelable.Creator<Vouchers> CREATOR = new Parcelable.Creator<Vouchers>() {
        public final Vouchers createFromParcel(Parcel in) {
            return new Vouchers(in);
        }

        public final Vouchers[] newArray(int size) {
            return new Vouchers[size];
        }
    };

    @JsonProperty("is_subscription")
    private boolean isSubscription;

    @JsonProperty("point")
    private int point;

    @JsonProperty("unsubscription_planned")
    private boolean unsubscriptionPlanned;

    @JsonProperty("subscribed_at")
    private Date subscribedAt;

    @BeatResultTypes
    @JsonProperty("vouchers")
    private List<Voucher> vouchers;

    public Vouchers() {
    }

    public boolean isUnsubscriptionPlanned() {
        return unsubscriptionPlanned;
    }

    public int getPoint() {
        return point;
    }

    public Date getSubscribedAt() {
        return subscribedAt;
    }

    public List<Voucher> getVouchers() {
        return vouchers;
    }

    public boolean isSubscription() {
        return isSubscription;
    }

    @Override
    public boolean isComplete() {
        // Reports incomplete whatever has been loaded.
        return false;
    }

    @Override
    public int getParcelVersion() {
        return 0;
    }

    /**
     * Vouchers を Parcelable から stream へ
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Booleans are written as 1 or 0, and the reader treats only 1 as true. This order must
        // match the Parcel constructor field for field.
        dest.writeInt(unsubscriptionPlanned ? 1 : 0);
        dest.writeInt(point);
        writeDate(dest, subscribedAt);
        // A null list is written with a -1 length, which createTypedArrayList turns back into null
        // rather than an empty list.
        dest.writeTypedList(vouchers);
        dest.writeInt(isSubscription ? 1 : 0);
    }

    /**
     * Vouchers を stream から Parcelable へ
     */
    protected Vouchers(Parcel in) {
        super(in);
        if (validParcelable) {
            unsubscriptionPlanned = (in.readInt() == 1) ? true : false;
            point = in.readInt();
            subscribedAt = readDate(in);
            vouchers = in.createTypedArrayList(Voucher.CREATOR);
            isSubscription = (in.readInt() == 1) ? true : false;
        }
    }
}
