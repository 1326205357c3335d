/*
 * Carries one entry of a ranked keyword list: its rank, the keyword text and an optional rank
 * change. Jackson reads it from JSON, and it is passed as a Parcelable through CREATOR.
 * writeToParcel and the single-argument Parcel constructor share one field order after the base
 * header.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TrendingKeyword extends BeatModel {

    public static final Parcelable.Creator<TrendingKeyword> CREATOR = new Parcelable.Creator<TrendingKeyword>() {
        public final TrendingKeyword createFromParcel(Parcel in) {
            return new TrendingKeyword(in);
        }

        public final TrendingKeyword[] newArray(int size) {
            return new TrendingKeyword[size];
        }
    };

    @JsonProperty("rank")
    private int rank;

    @JsonProperty("keyword")
    private String keyword;

    @JsonProperty("diff_rank")
    private Integer diffRank;

    public TrendingKeyword() {
    }

    public TrendingKeyword(int rank, String keyword, Integer diffRank) {
        this.rank = rank;
        this.keyword = keyword;
        this.diffRank = diffRank;
    }

    /**
     * Reads only the base header from the parcel and takes the field values from the arguments
     * instead of the stream. On an invalid header it logs and leaves every field at its default.
     */
    public TrendingKeyword(Parcel in, int rank, String keyword, Integer diffRank) {
        super(in);
        if(!validParcelable) {
            Log.e("TrendingKeyword", " not valid");
            return;
        }
        this.rank = rank;
        this.keyword = keyword;
        this.diffRank = diffRank;
    }

    @Override
    public boolean isComplete() {
        // A record counts as complete once it has keyword text; rank and diffRank may be unset.
        return (keyword != null);
    }

    public int getParcelVersion() {
        return 1;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public Integer getDiffRank() {
        return diffRank;
    }

    public void setDiffRank(Integer diffRank) {
        this.diffRank = diffRank;
    }

    /**
     * TrendingKeyword を Parcelable -> stream へ
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(rank);
        dest.writeString(keyword);
        // A null diffRank is written as 0, so after a round trip a missing change reads back as 0
        // rather than null.
        dest.writeInt(diffRank != null ? diffRank : 0);
    }

    /**
     * TrendingKeyword を stream -> Parcelable へ
     */
    public TrendingKeyword(Parcel in) {
        super(in);
        // When the base header is invalid, the remaining values are not read and the fields stay
        // at their defaults.
        if(!validParcelable) {
            Log.e("TrendingKeyword", " not valid");
            return;
        }
        this.rank = in.readInt();
        this.keyword = in.readString();
        this.diffRank = in.readInt();
    }

    @Override
    public String toString() {
        return "TrendingKeyword{" +
                "diffRank=" + diffRank +
                ", keyword='" + keyword + '\'' +
                ", rank=" + rank +
                '}';
    }
}
