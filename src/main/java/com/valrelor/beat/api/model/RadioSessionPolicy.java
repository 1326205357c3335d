/*
 * Models the credit rules for a radio session: a CreditPolicy, whether to show charge choices, the
 * list of CreditChargeChoice options and whether credits are used, all filled from JSON. It also
 * keeps a credit balance and an expiry date that only the setters fill. The parcel constructor and
 * writeToParcel move only the four JSON-mapped fields, after the BeatModel base part and in one
 * fixed order. A copy rebuilt from a parcel therefore has credits 0 and expiredAt null, so
 * isCreditExpired reports it as expired.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.valrelor.beat.api.responses.BeatResultTypes;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;

public class RadioSessionPolicy extends BeatModel {

    @BeatResultTypes
    @JsonProperty("policy")
    private CreditPolicy creditPolicy;

    @JsonProperty("show_choices")
    private boolean showChoices;

    @JsonProperty("choices")
    private List<CreditChargeChoice> choices;

    @JsonProperty("use_credits")
    private boolean useCredits;

    private double credits;
    private Date expiredAt;

    public CreditPolicy getCreditPolicy() { return creditPolicy; }
    public void setCreditPolicy(CreditPolicy creditPolicy) { this.creditPolicy = creditPolicy; }
    public boolean isShowChoices() { return showChoices; }
    public void setShowChoices(boolean showChoices) { this.showChoices = showChoices; }
    public List<CreditChargeChoice> getChoices() { return choices; }
    public void setChoices(List<CreditChargeChoice> choices) { this.choices = choices; }
    public boolean useCredits() { return this.useCredits; }
    public void setUseCredits(boolean useCredits) { this.useCredits = useCredits; }
    public double getCredits() { return credits; }
    /**
     * The Double argument is unboxed into a primitive double, so passing null throws
     * NullPointerException.
     */
    public void setCredits(Double credits) { this.credits = credits; }
    public Date getExpiredAt() { return expiredAt; }
    public void setExpiredAt(Date expiredAt) { this.expiredAt = expiredAt; }
    /**
     * A missing expiry date counts as expired. Otherwise the credit is expired only once the
     * current time is strictly after expiredAt; exactly at expiredAt it is still valid.
     */
    public boolean isCreditExpired() {
        if (expiredAt == null) return true;
        Date now = new Date();
        if (now.after(expiredAt)) return true;
        return false;
    }

    public RadioSessionPolicy() { }

    @Override
    public boolean isComplete() {
        return false;
    }

    /**
     * Version 1 marks this field layout for the base class's parcel handling.
     */
    @Override
    public int getParcelVersion() { return 1; }

    public static final Parcelable.Creator<RadioSessionPolicy> CREATOR = new Parcelable.Creator() {
        @Override
        public RadioSessionPolicy createFromParcel(Parcel source) { return new RadioSessionPolicy(source); }
        @Override
        public RadioSessionPolicy[] newArray(int size) { return new RadioSessionPolicy[size]; }
    };

    public RadioSessionPolicy(Parcel in) {
        super(in);
        // Uses the model's class loader so that the nested CreditPolicy parcelable can be rebuilt.
        ClassLoader cl = getClassLoader();
        creditPolicy = in.readParcelable(cl);
        // Booleans travel as ints; only the value 1 reads back as true, and any other value reads
        // as false.
        showChoices = (in.readInt() == 1);
        choices = in.createTypedArrayList(CreditChargeChoice.CREATOR);
        useCredits = (in.readInt() == 1);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Field order here must match the parcel constructor exactly: policy, showChoices,
        // choices, useCredits.
        dest.writeParcelable(creditPolicy, flags);
        dest.writeInt(showChoices ? 1 : 0);
        dest.writeTypedList(choices);
        dest.writeInt(useCredits ? 1 : 0);
    }

    @Override
    public String toString() {
        return "RadioSessionPolicy{" +
                "creditPolicy=" + creditPolicy +
                ", showChoices=" + showChoices +
                ", useCredits=" + useCredits +
                ", choices=" + choices +
                ", credits=" + credits +
                ", expiredAt=" + expiredAt +
                ", CREATOR=" + CREATOR +
                '}';
    }
}
