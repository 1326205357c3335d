/*
 * Describes a referral promotion: its start and end dates, a goal, the current count (JSON key
 * "count"), whether the user's info is saved, whether the promotion is on, and a phone number.
 * isComplete returns the userInfoSaved flag, so the model counts as complete only after the user's
 * info has been saved. Parceling writes the BeatModel base part first and then the seven fields in
 * a fixed order. The dates go through the base class's readDate and writeDate helpers.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class ReferralEventInfo extends BeatModel {

    @Override
    public boolean isComplete() {
        // Completeness follows the saved-info flag alone; the other fields play no part.
        return userInfoSaved;
    }

    @Override
    public int getParcelVersion() { return 0; }

    @JsonProperty("start_date")
    private Date startDate;

    @JsonProperty("end_date")
    private Date endDate;

    @JsonProperty("goal")
    private int goal;

    @JsonProperty("count")
    private int currentCount;

    @JsonProperty("user_info_saved")
    private boolean userInfoSaved;

    @JsonProperty("on_promotion")
    private boolean onPromotion;

    @JsonProperty("phone")
    private String phone;

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getGoal() {
        return goal;
    }

    public void setGoal(int goal) {
        this.goal = goal;
    }

    public int getCurrentCount() {
        return currentCount;
    }

    public void setCurrentCount(int currentCount) {
        this.currentCount = currentCount;
    }

    public boolean isUserInfoSaved() {
        return userInfoSaved;
    }

    public void setUserInfoSaved(boolean userInfoSaved) {
        this.userInfoSaved = userInfoSaved;
    }

    public boolean isOnPromotion() {
        return onPromotion;
    }

    public void setOnPromotion(boolean onPromotion) {
        this.onPromotion = onPromotion;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public ReferralEventInfo() { }

    protected ReferralEventInfo(Parcel in) {
        super(in);
        // validParcelable is set by the base constructor. When it is false, reading stops and
        // every field keeps its Java default: null dates and phone, zero counts, false flags.
        if (!this.validParcelable) return;
        startDate = readDate(in);
        endDate = readDate(in);
        goal = in.readInt();
        currentCount = in.readInt();
        // Each flag was written as 1 or 0, so comparing with 1 restores it.
        userInfoSaved = in.readInt() == 1;
        onPromotion = in.readInt() == 1;
        phone = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must mirror the parcel constructor: startDate, endDate, goal, currentCount,
        // userInfoSaved, onPromotion, phone.
        super.writeToParcel(dest, flags);
        writeDate(dest, startDate);
        writeDate(dest, endDate);
        dest.writeInt(goal);
        dest.writeInt(currentCount);
        dest.writeInt(userInfoSaved ? 1 : 0);
        dest.writeInt(onPromotion ? 1 : 0);
        dest.writeString(phone);
    }

    public static final Parcelable.Creator<ReferralEventInfo> CREATOR = new Parcelable.Creator() {
        @Override
        public ReferralEventInfo createFromParcel(Parcel source) { return new ReferralEventInfo(source); }
        @Override
        public ReferralEventInfo[] newArray(int size) { return new ReferralEventInfo[size]; }
    };
}
