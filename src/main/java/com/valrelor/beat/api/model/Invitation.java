package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The message and link a user sends to invite friends.
 */
public class Invitation extends BeatModel {
    public static final Parcelable.Creator<Invitation> CREATOR = new Parcelable.Creator<Invitation>() {
        @Override
        public Invitation createFromParcel(Parcel source) {
            return new Invitation(source);
        }

        @Override
        public Invitation[] newArray(int size) {
            return new Invitation[size];
        }
    };

    @JsonProperty("invite_message")
    private String inviteMessage;
    @JsonProperty("invite_url")
    private String inviteUrl;
    @JsonProperty("action_message")
    private String actionMessage;

    public Invitation() {
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public int getParcelVersion() {
        return 1;
    }

    public String getInviteMessage() {
        return inviteMessage;
    }

    public String getInviteUrl() {
        return inviteUrl;
    }

    public String getActionMessage() {
        return actionMessage;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(inviteMessage);
        dest.writeString(inviteUrl);
        dest.writeString(actionMessage);
    }

    protected Invitation(Parcel in) {
        super(in);
        if (validParcelable) {
            inviteMessage = in.readString();
            inviteUrl = in.readString();
            actionMessage = in.readString();
        }
    }
}
