/*
 * Model with no fields of its own: its parcel holds only the base header under version 1, and
 * isComplete always returns false.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;

public class BeatVoidModel extends BeatModel {
    @Override
    public boolean isComplete() {
        return false;
    }

    @Override
    public int getParcelVersion() {
        return 1;
    }

    protected BeatVoidModel(Parcel in) {
        super(in);
    }

    public BeatVoidModel() {
    }

    public static final Creator<BeatVoidModel> CREATOR = new Creator() {
        public BeatVoidModel createFromParcel(Parcel source) {
            return new BeatVoidModel(source);
        }

        public BeatVoidModel[] newArray(int size) {
            return new BeatVoidModel[size];
        }
    };
}
