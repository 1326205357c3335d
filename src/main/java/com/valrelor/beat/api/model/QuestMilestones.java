package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One milestone of a quest: the progress it needs and the hearts it gives.
 */
public class QuestMilestones extends BeatModel {
    public static final Parcelable.Creator<QuestMilestones> CREATOR = new Parcelable.Creator<QuestMilestones>() {
        @Override
        public QuestMilestones createFromParcel(Parcel source) {
            return new QuestMilestones(source);
        }

        @Override
        public QuestMilestones[] newArray(int size) {
            return new QuestMilestones[size];
        }
    };

    @JsonProperty("progress")
    private int progress;
    @JsonProperty("hearts")
    private int hearts;
    @JsonProperty("completed")
    private boolean completed;

    public QuestMilestones() {
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public int getParcelVersion() {
        return 1;
    }

    public int getProgress() {
        return progress;
    }

    public int getHearts() {
        return hearts;
    }

    public boolean isCompleted() {
        return completed;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(progress);
        dest.writeInt(hearts);
        dest.writeByte(completed ? BYTE_TRUE : BYTE_FALSE);
    }

    protected QuestMilestones(Parcel in) {
        super(in);
        if (validParcelable) {
            progress = in.readInt();
            hearts = in.readInt();
            completed = in.readByte() == BYTE_TRUE;
        }
    }
}
