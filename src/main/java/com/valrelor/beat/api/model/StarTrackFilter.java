package com.valrelor.beat.api.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.valrelor.beat.R;
import com.valrelor.beat.utils.TextUtil;

/**
 * A filter for starred tracks by month, with a count of matching items. A non-empty key is split
 * into year and month; an empty key means no date filter. Its parcel form is key, year, month,
 * count in that order.
 */
public class StarTrackFilter implements Parcelable {
    public String key;
    /**
     * year and month stay -1 when key is empty.
     */
    public int year = -1;
    public int month = -1;
    public int count;

    protected StarTrackFilter(Parcel in) {
        this.key = in.readString();
        this.year = in.readInt();
        this.month = in.readInt();
        this.count = in.readInt();
    }

    public StarTrackFilter(String key, int count) {
        this.key = key;
        this.count = count;

        // The key is split at the first hyphen only. The first part becomes the year and the rest
        // becomes the month. A key with no hyphen throws ArrayIndexOutOfBoundsException, and a
        // part that is not a number throws NumberFormatException.
        if (!TextUtils.isEmpty(key)) {
            final String[] splitted = key.split("-", 2);
            this.year = Integer.parseInt(splitted[0]);
            this.month = Integer.parseInt(splitted[1]);
        }
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.key);
        dest.writeInt(this.year);
        dest.writeInt(this.month);
        dest.writeInt(this.count);
    }

    public final String getFilterName(Context context) {
        // An empty key gives the "all" label. Otherwise the year is formatted into the
        // date_year_month string together with TextUtil's month text.
        return TextUtils.isEmpty(key) ? context.getString(R.string.acc_all) : context.getString(R.string.date_year_month, String.valueOf(year), TextUtil.monthToString(month));
    }

    public static final Creator<StarTrackFilter> CREATOR = new Creator() {
        @Override
        public StarTrackFilter createFromParcel(Parcel source) { return new StarTrackFilter(source); }
        @Override
        public StarTrackFilter[] newArray(int size) { return new StarTrackFilter[size]; }
    };
}
