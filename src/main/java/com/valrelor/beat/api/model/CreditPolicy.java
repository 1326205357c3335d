/*
 * Credit settings from the API: a nested CreditCharge under the charge key and a free-form sync
 * map, whose cool_time entry getSyncCoolTime reads. The parcel holds the base header under version
 * 0, then the charge, then the map written with writeMap.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.valrelor.beat.api.responses.BeatResultTypes;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class CreditPolicy extends BeatModel {

    @JsonProperty("charge")
    @BeatResultTypes
    private CreditCharge creditCharge;

    /**
     * Values are whatever Jackson produced from the JSON, so cool_time may be any Number subtype;
     * a value that is not a Number makes getSyncCoolTime throw ClassCastException.
     */
    @JsonProperty("sync")
    private Map<String, Object> sync;

    @Override
    public boolean isComplete() {
        return false;
    }

    @Override
    public int getParcelVersion() {
        return 0;
    }

    public CreditPolicy() {
    }

    public CreditCharge getCreditCharge() {
        return creditCharge;
    }

    public void setCreditCharge(CreditCharge creditCharge) {
        this.creditCharge = creditCharge;
    }

    public Map<String, Object> getSync() {
        return sync;
    }

    public void setSync(Map<String, Object> sync) {
        this.sync = sync;
    }

    /**
     * Returns 15 when sync is null or lacks "cool_time". Otherwise the value is taken as a Number
     * and truncated, so 12.7 gives 12.
     */
    public int getSyncCoolTime() {
        return sync != null && sync.containsKey("cool_time") ? ((Number)sync.get("cool_time")).intValue() : 15;
    }

    protected CreditPolicy(Parcel in) {
        super(in);
        this.creditCharge = in.readParcelable(this.getClassLoader());
        // readMap fills a fresh HashMap, so a null map written with writeMap comes back as an
        // empty map, which getSyncCoolTime still treats as 15.
        this.sync = new HashMap<String, Object>();
        // The loader is needed when map values are Parcelable types.
        in.readMap(sync, this.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(creditCharge, flags);
        dest.writeMap(sync);
    }

    public static final Parcelable.Creator<CreditPolicy> CREATOR = new Parcelable.Creator() {
        public CreditPolicy createFromParcel(Parcel source) {
            return new CreditPolicy(source);
        }

        public CreditPolicy[] newArray(int size) {
            return new CreditPolicy[size];
        }
    };
}
