/*
 * One credit action, described by a type string, a quantity, a landing URL and a count, filled
 * from JSON or through setters. The no-argument constructor starts type as TYPE_EMPTY. The parcel
 * carries the base header under version 1, then type, quantity, landingUrl and count in that
 * order.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CreditAction extends BeatModel {
    @JsonProperty("type")
    private String type;

    @JsonProperty("quantity")
    private int quantity;

    @JsonProperty("landing_url")
    private String landingUrl;

    @JsonProperty("count")
    private int count;

    public String getType() {
        return type;
    }

    /**
     * Returns this so calls can be chained; the other setters return nothing.
     */
    public CreditAction setType(String type) {
        this.type = type;
        return this;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getLandingUrl() {
        return landingUrl;
    }

    public void setLandingUrl(String landingUrl) {
        this.landingUrl = landingUrl;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public boolean isComplete() {
        return false;
    }

    @Override
    public int getParcelVersion() {
        return 1;
    }

    protected CreditAction(Parcel in) {
        super(in);
        // A null type written by writeString comes back null here, not TYPE_EMPTY, because this
        // constructor does not apply that default.
        this.type = in.readString();
        this.quantity = in.readInt();
        this.landingUrl = in.readString();
        this.count = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.type);
        dest.writeInt(this.quantity);
        dest.writeString(this.landingUrl);
        dest.writeInt(this.count);
    }

    public static final Parcelable.Creator<CreditAction> CREATOR = new Parcelable.Creator<CreditAction>() {
        public CreditAction createFromParcel(Parcel source) {
            return new CreditAction(source);
        }

        public CreditAction[] newArray(int size) {
            return new CreditAction[size];
        }
    };

    public static final String TYPE_EMPTY = "empty";

    public CreditAction() {
        // Starts type non-null, so a switch on it, as in CreditChargeChoice.getItemDrawableId,
        // works for a freshly built action.
        type = TYPE_EMPTY;
    }
}
