/*
 * Holds one sharing of a mix, filled from JSON by Jackson and passed between Android components as
 * a Parcelable. Ids sit beside their full objects (mixId and mix, senderId and sender, receiverId
 * and receiver); only setSender keeps an id in step with its object. setReceiverId and setAmount
 * together keep a sharing that has a receiver at an amount of exactly 1. The Parcel constructor
 * reads the same fields in the same order that writeToParcel writes them, after the base class's
 * own data.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.valrelor.beat.api.responses.BeatResultTypes;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class MixSharing extends BeatModel {
    @JsonProperty("id") private String id;
    @JsonProperty("mix_id") private String mixId;
    @BeatResultTypes @JsonProperty("mix") private Mix mix;
    @JsonProperty("sender_id") private String senderId;
    @BeatResultTypes @JsonProperty("sender") private User sender;
    @JsonProperty("receiver_id") private String receiverId;
    @BeatResultTypes @JsonProperty("receiver") private User receiver;
    @JsonProperty("amount") private int amount;
    @JsonProperty("consumed_amount") private int consumedAmount;
    @JsonProperty("note") private String note;
    @JsonProperty("note_sticker_id") private int noteStickerId;
    @JsonProperty("created_at") private Date createdAt;

    public MixSharing() {}

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getNoteStickerId() {
        return noteStickerId;
    }

    public void setNoteStickerId(int noteStickerId) {
        this.noteStickerId = noteStickerId;
    }

    /**
     * Complete as soon as mixId is set; the mix, sender and receiver objects may still be null.
     */
    @Override
    public boolean isComplete() {
        return this.mixId != null;
    }

    @Override
    public int getParcelVersion() {
        return 3;
    }

    public String getId() {
        return id;
    }

    public void setId(String sharingId) {
        this.id = sharingId;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getMixId() {
        return mixId;
    }

    public Mix getMix() {
        return this.mix;
    }

    @JsonIgnore public void setMixId(String mixId) {
        this.mixId = mixId;
    }

    public User getSender() {
        return sender;
    }

    /**
     * sender must not be null, because its id is read at once to fill senderId.
     */
    public void setSender(User sender) {
        this.sender = sender;
        this.senderId = sender.getId();
    }

    public User getReceiver() {
        return receiver;
    }

    /**
     * Throws IllegalStateException when the current amount is above 1, e.g. amount 3, and then
     * leaves receiverId unchanged; with amount 0 or 1 it stores the id and forces the amount to 1.
     * Only the id is stored, not the receiver object.
     */
    @JsonIgnore public void setReceiverId(String receiverId) {
        if (getAmount() > 1) {
            throw new IllegalStateException("receiver can't be set with amount more than 1");
        }
        this.receiverId = receiverId;
        setAmount(1);
    }

    public int getAmount() {
        return amount;
    }

    /**
     * Throws only when a receiver object is present and the new amount is not 1: with a receiver,
     * setAmount(2) throws and setAmount(1) passes. Without one, any value, including 0 or a
     * negative, is stored.
     */
    public void setAmount(int amount) {
        if (getReceiver() != null && amount != 1) {
            throw new IllegalStateException("amount must be 1 when there's receiver for it");
        }
        this.amount = amount;
    }

    public int getConsumedAmount() {
        return consumedAmount;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public static final Parcelable.Creator<MixSharing> CREATOR = new Parcelable.Creator<MixSharing>() {
        @Override public MixSharing createFromParcel(Parcel source) {
            return new MixSharing(source);
        }

        @Override public MixSharing[] newArray(int size) {
            return new MixSharing[size];
        }
    };

    protected MixSharing(Parcel in) {
        super(in);

        // If the base constructor marks the parcel invalid, every field keeps its default, so
        // mixId stays null and isComplete returns false.
        if (!validParcelable) return;

        ClassLoader cl = getClassLoader();
        this.id = in.readString();
        this.mixId = in.readString();
        this.mix = in.readParcelable(cl);
        this.senderId = in.readString();
        this.sender = in.readParcelable(cl);
        this.receiverId = in.readString();
        this.receiver = in.readParcelable(cl);
        this.amount = in.readInt();
        this.consumedAmount = in.readInt();
        this.note = in.readString();
        this.noteStickerId = in.readInt();
        this.createdAt = readDate(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base class writes first, matching super(in); each write below must keep the position
        // of its read in the Parcel constructor, or later values land in the wrong fields.
        super.writeToParcel(dest, flags);

        dest.writeString(id);
        dest.writeString(mixId);
        dest.writeParcelable(mix, flags);
        dest.writeString(senderId);
        dest.writeParcelable(sender, flags);
        dest.writeString(receiverId);
        dest.writeParcelable(receiver, flags);
        dest.writeInt(amount);
        dest.writeInt(consumedAmount);
        dest.writeString(note);
        dest.writeInt(noteStickerId);
        writeDate(dest, createdAt);
    }

    @Override
    public String toString() {
        return "MixSharing{" +
                "id='" + id + '\'' +
                ", mixId='" + mixId + '\'' +
                ", mix=" + mix +
                ", senderId='" + senderId + '\'' +
                ", sender=" + sender +
                ", receiverId='" + receiverId + '\'' +
                ", receiver=" + receiver +
                ", amount=" + amount +
                ", consumedAmount=" + consumedAmount +
                ", note='" + note + '\'' +
                ", noteStickerId=" + noteStickerId +
                ", createdAt=" + createdAt +
                '}';
    }
}
