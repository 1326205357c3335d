/*
 * Parcelable holder for two ints and a list of URL strings. It implements Parcelable directly,
 * without the BeatModel version wrapper that the other models use.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class BackgroundTheme implements Parcelable {
    public int from;
    public int to;
    public List<String> urls;

    public BackgroundTheme(int from, int to, List<String> urls) {
        this.from = from;
        this.to = to;
        this.urls = urls;
    }

    /**
     * No field holds a file descriptor, so the contents flags are zero.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads from, to, then the URL list, in the order writeToParcel writes them. Changing either
     * side alone misaligns every value after it.
     */
    public BackgroundTheme(Parcel src) {
        from = src.readInt();
        to = src.readInt();
        urls = src.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(from);
        dest.writeInt(to);
        dest.writeStringList(urls);
    }

    public static final Creator<BackgroundTheme> CREATOR = new Creator<BackgroundTheme>() {
        @Override
        public BackgroundTheme createFromParcel(Parcel source) {
            return new BackgroundTheme(source);
        }

        @Override
        public BackgroundTheme[] newArray(int size) {
            return new BackgroundTheme[size];
        }
    };
}
