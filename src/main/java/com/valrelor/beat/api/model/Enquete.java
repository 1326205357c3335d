/*
 * Enquete holds one survey question with a validity window and a play-time count, filled from JSON
 * by Jackson and passed between components as a Parcelable through BeatModel. The raw question
 * text is split into a main and a sub question. The Parcel constructor does that split itself. An
 * instance built through the no-argument constructor has null main and sub questions until
 * fillSubValue is called. setLineFeedMainQuestion can then break the main line near its middle.
 * The Parcel constructor reads fields in the order writeToParcel writes them.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.valrelor.beat.utils.TimeUtil;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class Enquete extends BeatModel {

    @JsonProperty("id")
    private int id;

    @JsonProperty("question")
    private String question;

    @JsonProperty("from_dt")
    private Date from;

    @JsonProperty("to_dt")
    private Date to;

    @JsonProperty("todays_play_time")
    private int playTime;

    /**
     * Derived from question and never written to the Parcel; the Parcel constructor and
     * fillSubValue rebuild them from question.
     */
    private String mainQuestion;
    private String subQuestion;

    @Override
    public boolean isComplete() {
        return true;
    }

    public Enquete() {

    }

    protected Enquete(Parcel in) {
        super(in);
        id = in.readInt();
        question = in.readString();
        from = readDate(in);
        to = readDate(in);
        playTime = in.readInt();

        // set question
        String[] split = question.split("\n");
        if (split.length == 2) {
            mainQuestion = setLineFeedMainQuestion(split[0].trim());
            subQuestion = split[1].trim();
        } else {
            mainQuestion = question.trim();
            subQuestion = "";
        }
    }

    @Override
    public int getParcelVersion() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(id);
        dest.writeString(question);
        writeDate(dest, from);
        writeDate(dest, to);
        dest.writeInt(playTime);
    }

    public static final Parcelable.Creator<Enquete> CREATOR = new Parcelable.Creator<Enquete>() {
        public Enquete createFromParcel(Parcel in) {
            return new Enquete(in);
        }

        public Enquete[] newArray(int size) {
            return new Enquete[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getMainQuestion() {
        return mainQuestion;
    }

    public String getSubQuestion() {
        return subQuestion;
    }

    public long getFrom() {
        // When from_dt is missing, the start comes from TimeUtil.getManipulateHour on the current
        // clock with -6, so callers always get a number rather than a null Date.
        return null == from ? TimeUtil.getManipulateHour(System.currentTimeMillis(), -6) : from.getTime();
    }

    public long getTo() {
        return null == to ? TimeUtil.getManipulateHour(System.currentTimeMillis(), 6) : to.getTime();
    }

    public int getPlayTime() {
        return playTime;
    }

    public void fillSubValue() {
        String[] split = question.split("\n");
        if (split.length == 2) {
            mainQuestion = setLineFeedMainQuestion(split[0].trim());
            subQuestion = split[1].trim();
        } else {
            mainQuestion = question.trim();
            subQuestion = "";
        }
    }

    /**
     * Breaks the text at the space nearest its middle, but only when it has at least two
     * whitespace-separated words. Example: "Do you like rock" has length 16, so center starts at 8
     * ('i'). Distance 1 gives 'l'/'k', and distance 2 finds the space at 6. 6/16 = 0.375 is within
     * 0.15 of 0.5, so the result is "Do you\nlike rock".
     */
    private String setLineFeedMainQuestion(String mainQuestion) {
        if (!TextUtils.isEmpty(mainQuestion)) {
            if (mainQuestion.split("\\s").length > 1) {
                int center = mainQuestion.length() / 2;
                if (mainQuestion.charAt(center) != ' ') {
                    // At each distance the left side is checked before the right, so an equally
                    // near space on the left wins.
                    for (int i = 0; i < center; i++) {
                        if (mainQuestion.charAt(center - i) == ' ') {
                            center -= i;
                            break;
                        } else if (mainQuestion.charAt(center + i) == ' ') {
                            center += i;
                            break;
                        }
                    }
                }

                // A split too far off-centre keeps the text on one line. For "Hi wonderful"
                // (length 12) the nearest space is at 2, and |0.5 − 2/12| ≈ 0.33 > 0.15, so the
                // text is returned unchanged.
                if (Math.abs(0.5f - ((float) center / mainQuestion.length())) > 0.15f) {
                    return mainQuestion;
                }

                // The character at center, the chosen space, is dropped from both halves.
                String firstLine = mainQuestion.substring(0, center);
                String secondLine = mainQuestion.substring(center + 1, mainQuestion.length());
                return firstLine + "\n" + secondLine;
            }
        }

        return mainQuestion;
    }

    @Override
    public String toString() {
        return "Enquete{" +
                "id=" + id +
                ", question='" + question + '\'' +
                ", mainQuestion='" + mainQuestion + '\'' +
                ", subQuestion='" + subQuestion + '\'' +
                ", from=" + from +
                ", to=" + to +
                ", playTime=" + playTime +
                '}';
    }

}
