/*
 * InvitationSharing records an invitation tied to a mix: its id, the sender, a note, a creation
 * time and a page URL. Jackson fills it from JSON, and it passes through Parcels via BeatModel. It
 * is complete once id is set. The Parcel constructor reads fields only when the base constructor
 * marks the parcel valid, in exactly the order writeToParcel writes them.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class InvitationSharing extends BeatModel {

    @JsonProperty
    private String id;

    @JsonProperty("mix_id")
    private String mixId;

    @JsonProperty("sender_id")
    private String senderId;

    @JsonProperty
    private String note;

    @JsonProperty("created_at")
    private Date createdAt;

    @JsonProperty("page_url")
    private String pageUrl;

    @Override
    public boolean isComplete() {
        // Only id is checked, so an invitation without mixId or pageUrl still counts as complete.
        return null != id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMixId() {
        return mixId;
    }

    public void setMixId(String mixId) {
        this.mixId = mixId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    @Override
    public int getParcelVersion() {
        return 1;
    }

    public InvitationSharing() {

    }

    protected InvitationSharing(Parcel in) {
        super(in);
        // An invalid parcel leaves every field null.
        if (!validParcelable) {
            return;
        }

        id = in.readString();
        mixId = in.readString();
        senderId = in.readString();
        note = in.readString();
        // The date sits between note and pageUrl in the stream; moving it here without moving
        // writeDate in writeToParcel would shift every later field.
        createdAt = readDate(in);
        pageUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // This sequence is the layout the Parcel constructor expects: four strings, the date, then
        // pageUrl.
        dest.writeString(id);
        dest.writeString(mixId);
        dest.writeString(senderId);
        dest.writeString(note);
        writeDate(dest, createdAt);
        dest.writeString(pageUrl);
    }

    public static final Parcelable.Creator<InvitationSharing> CREATOR = new Parcelable.Creator<InvitationSharing>() {
        public InvitationSharing createFromParcel(Parcel in) {
            return new InvitationSharing(in);
        }

        public InvitationSharing[] newArray(int size) {
            return new InvitationSharing[size];
        }
    };

    @Override
    public String toString() {
        // Prints every field, including null ones as "null", so two instances can be compared in
        // logs.
        return "InvitationSharing{" +
                "id='" + id + '\'' +
                ", mixId='" + mixId + '\'' +
                ", senderId='" + senderId + '\'' +
                ", note='" + note + '\'' +
                ", createdAt=" + createdAt +
                ", pageUrl='" + pageUrl + '\'' +
                '}';
    }

}
