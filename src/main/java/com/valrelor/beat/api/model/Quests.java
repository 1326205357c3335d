/*
 * Holds one quest, filled from JSON through the Jackson annotations and passed between Android
 * components as a Parcel: a completed flag, a list of milestones, a name, a remaining-hearts count
 * and a progress value. writeToParcel and the Parcel constructor must handle the fields in the
 * same order, with the superclass state written and read first. The milestone list is rebuilt
 * element by element through MILESTONES_CREATOR.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.valrelor.beat.api.responses.BeatResultTypes;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Quests extends BeatModel {

    public static final String QUEST_SHARE_REVIEW = "share_review";
    public static final String QUEST_INVITE_FRIENDS = "invite_friends";
    public static final String REVIEW_ON_GOOGLE_PLAY = "review_on_google_play";

    @JsonProperty("completed")
    boolean completed;

    @BeatResultTypes
    @JsonProperty("milestones")
    List<QuestMilestones> milestones;

    @JsonProperty("name")
    String name;

    @JsonProperty("remaining_hearts")
    int remaining_hearts;

    @JsonProperty("progress")
    int progress;

    public Quests() {
        super();
    }

    public Quests(boolean completed, List<QuestMilestones> milestones, String name, int remaining_hearts, int progress) {
        super();
        this.completed = completed;
        this.milestones = milestones;
        this.name = name;
        this.remaining_hearts = remaining_hearts;
        this.progress = progress;
    }

    /**
     * A quest counts as complete as soon as it has a name; the completed flag returned by isDone
     * plays no part in this check.
     */
    @Override
    public boolean isComplete() {
        return getName() != null;
    }

    @Override
    public int getParcelVersion() {
        return 1;
    }

    public boolean isDone() {
        return completed;
    }

    public void setDone(boolean val) {
        completed = val;
    }

    public String getName() {
        return name;
    }

    public void setName(String val) {
        name = val;
    }

    public int getRemainingHearts() {
        return remaining_hearts;
    }

    public void setRemainingHearts(int val) {
        remaining_hearts = val;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public List<QuestMilestones> getMilestones() {
        return milestones;
    }

    public void setMilestones(List<QuestMilestones> milestones) {
        this.milestones = milestones;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The boolean is written as 1 or 0, and the Parcel constructor turns it back by comparing
        // with 1.
        dest.writeInt((isDone()) ? 1 : 0);
        dest.writeTypedList(milestones);
        dest.writeString(getName());
        dest.writeInt(getRemainingHearts());
        dest.writeInt(getProgress());
    }

    protected Quests(Parcel in) {
        super(in);
        // Reads this class's values only when the inherited validParcelable flag is set; otherwise
        // the fields keep their defaults of false, null and 0.
        if (validParcelable) {
            setDone(in.readInt() == 1);
            // createTypedArrayList pairs with the writeTypedList call in writeToParcel and creates
            // each element through MILESTONES_CREATOR.
            setMilestones(in.createTypedArrayList(MILESTONES_CREATOR));
            setName(in.readString());
            setRemainingHearts(in.readInt());
            setProgress(in.readInt());
        }
    }

    /**
     * Creator that rebuilds each milestone from the Parcel by calling the QuestMilestones Parcel
     * constructor.
     */
    public static final Parcelable.Creator<QuestMilestones> MILESTONES_CREATOR = new Parcelable.Creator<QuestMilestones>() {
        public QuestMilestones createFromParcel(Parcel in) {
            return new QuestMilestones(in);
        }

        public QuestMilestones[] newArray(int size) {
            return new QuestMilestones[size];
        }
    };
}
