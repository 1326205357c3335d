package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A sign-in method the server offers ("beat", "facebook", "kakao").
 */
public class Providers extends BeatModel {
    public static final Parcelable.Creator<Providers> CREATOR = new Parcelable.Creator<Providers>() {
        @Override
        public Providers createFromParcel(Parcel source) {
            return new Providers(source);
        }

        @Override
        public Providers[] newArray(int size) {
            return new Providers[size];
        }
    };

    @JsonProperty("name")
    private String name;

    public Providers() {
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public int getParcelVersion() {
        return 1;
    }

    public String getName() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
    }

    protected Providers(Parcel in) {
        super(in);
        if (validParcelable) {
            name = in.readString();
        }
    }
}
