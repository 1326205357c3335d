/*
 * One selectable credit option: a nested CreditAction plus an enabled flag, a title and a reason
 * string. The ACTION_TYPE_ and REASON_ constants name known values. The getters for type, landing
 * URL, quantity and ad count forward to the action and fall back to "" or 0 when it is null.
 * getItemDrawableId maps the action type to an icon resource. The parcel holds the base header
 * under version 1, then the action, the flag as an int, the title and the reason.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;

import com.valrelor.beat.R;
import com.fasterxml.jackson.annotation.JsonProperty;

public class CreditChargeChoice extends BeatModel {
    public static final String ACTION_TYPE_CHARGE = "charge";
    public static final String ACTION_TYPE_ADVERTISE = "advertise";
    public static final String ACTION_TYPE_LANDING = "landing";
    public static final String REASON_HEART_NOT_ENOUGH = "heart_not_enough";
    public static final String REASON_MAX_CREDIT_EXCEED = "max_credit_exceed";

    @JsonProperty("action")
    private CreditAction action;

    @JsonProperty("enabled")
    private boolean enabled;

    @JsonProperty("title")
    private String title;

    @JsonProperty("reason")
    private String reason;

    public CreditChargeChoice() {
    }

    /**
     * The reason is left null by this constructor.
     */
    public CreditChargeChoice(CreditAction action, boolean enabled, String title) {
        this.action = action;
        this.enabled = enabled;
        this.title = title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getTitle() {
        return title;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public CreditAction getAction() {
        return action;
    }

    public void setAction(CreditAction action) {
        this.action = action;
    }

    /**
     * Gives the heart icon for charge, the video icon for advertise, and 0 for landing, for any
     * other type or for a null action. The action's type must be non-null, since a switch on a
     * null String throws NullPointerException.
     */
    public int getItemDrawableId() {
        int drawableId = 0;

        if(action != null) {
            switch(action.getType()) {
                case ACTION_TYPE_CHARGE: drawableId = R.drawable.icon_as_heart; break;
                case ACTION_TYPE_ADVERTISE: drawableId = R.drawable.icon_as_video; break;
            }
        }

        return drawableId;
    }

    public String getType() {return action != null ? action.getType() : "";}

    public String getLandingUrl() {return action != null ? action.getLandingUrl() : "";}

    public int getQuantity() {return action != null ? action.getQuantity() : 0;}

    public int getAdCount() {return action != null ? action.getCount() : 0;}

    @Override
    public boolean isComplete() {
        return false;
    }

    @Override
    public int getParcelVersion() {
        return 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.action, flags);
        // Stored as 1 or 0; the Parcel constructor treats only 1 as true.
        dest.writeInt(this.enabled ? 1 : 0);
        dest.writeString(this.title);
        dest.writeString(this.reason);
    }

    public CreditChargeChoice(Parcel in) {
        super(in);
        // The nested CreditAction goes through its own header and version check.
        this.action = in.readParcelable(this.getClassLoader());
        this.enabled = in.readInt() == 1;
        this.title = in.readString();
        this.reason = in.readString();
    }

    public static final Creator<CreditChargeChoice> CREATOR = new Creator() {
        public CreditChargeChoice createFromParcel(Parcel source) {
            return new CreditChargeChoice(source);
        }

        public CreditChargeChoice[] newArray(int size) {
            return new CreditChargeChoice[size];
        }
    };

}
