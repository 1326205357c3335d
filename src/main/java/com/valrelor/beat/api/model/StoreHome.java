package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valrelor.beat.api.responses.BeatResultTypes;
import java.util.ArrayList;
import java.util.List;

/**
 * The store home: its sections in display order.
 */
public class StoreHome extends BeatModel {
    public static final Parcelable.Creator<StoreHome> CREATOR = new Parcelable.Creator<StoreHome>() {
        @Override
        public StoreHome createFromParcel(Parcel source) {
            return new StoreHome(source);
        }

        @Override
        public StoreHome[] newArray(int size) {
            return new StoreHome[size];
        }
    };

    @JsonProperty("sections")
    @BeatResultTypes
    private List<StoreSection> sections;

    public StoreHome() {
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public int getParcelVersion() {
        return 1;
    }

    public List<StoreSection> getSections() {
        return sections;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(sections);
    }

    protected StoreHome(Parcel in) {
        super(in);
        if (validParcelable) {
            sections = in.readArrayList(getClassLoader());
        }
    }
}
