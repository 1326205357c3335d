/*
 * Holds two limits in seconds, read from max_seconds and max_seconds_advertise. They are parcelled
 * under version 0 after the base header, in that order. isComplete always returns false.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CreditCharge extends BeatModel {

    /**
     * An absent JSON key leaves this int at 0.
     */
    @JsonProperty("max_seconds")
    private int maxSeconds;

    @JsonProperty("max_seconds_advertise")
    private int maxSecondsAdvertise;

    @Override
    public boolean isComplete() {
        return false;
    }

    @Override
    public int getParcelVersion() {
        return 0;
    }

    public int getMaxSeconds() {
        return maxSeconds;
    }

    public void setMaxSeconds(int maxSeconds) {
        this.maxSeconds = maxSeconds;
    }

    public int getMaxSecondsAdvertise() {
        return maxSecondsAdvertise;
    }

    public void setMaxSecondsAdvertise(int maxSecondsAdvertise) {
        this.maxSecondsAdvertise = maxSecondsAdvertise;
    }

    public CreditCharge() {
    }

    protected CreditCharge(Parcel in) {
        super(in);
        this.maxSeconds = in.readInt();
        this.maxSecondsAdvertise = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The two ints follow the base header in the order the Parcel constructor reads them.
        super.writeToParcel(dest, flags);
        dest.writeInt(this.maxSeconds);
        dest.writeInt(this.maxSecondsAdvertise);
    }

    public static final Parcelable.Creator<CreditCharge> CREATOR = new Parcelable.Creator() {
        public CreditCharge createFromParcel(Parcel source) {
            return new CreditCharge(source);
        }

        public CreditCharge[] newArray(int size) {
            return new CreditCharge[size];
        }
    };

    @Override
    public String toString() {
        // The labels use the JSON key names rather than the field names.
        return "CreditCharge{" +
                "max_seconds=" + maxSeconds +
                ", max_seconds_advertise=" + maxSecondsAdvertise +
                '}';
    }
}
