package com.valrelor.beat.provider.contents;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.valrelor.beat.api.MapperFactory;

import org.json.JSONArray;
import org.json.JSONException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A row kept as column-named values. The same ContentValues are written to the table and to a
 * Parcel. Dates are stored as epoch milliseconds, string lists as a JSON array text.
 */
public abstract class BaseContent implements Parcelable {
    protected ContentValues values = new ContentValues();

    protected BaseContent() {
    }

    protected BaseContent(Parcel parcel) {
        ContentValues read = parcel.readParcelable(ContentValues.class.getClassLoader());
        if (read != null) {
            values = read;
        }
    }

    public ContentValues getContentValues() {
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(values, flags);
    }

    /**
     * Parses the server's date text; null, empty or unreadable text gives null.
     */
    protected final Date parseDate(String text) {
        if (text == null || text.length() == 0) {
            return null;
        }
        try {
            return ((SimpleDateFormat) MapperFactory.BEAT_DATETIME_FORMATTER.clone()).parse(text);
        } catch (ParseException e) {
            Log.w("BaseContent", "Unreadable date: " + text);
            return null;
        } catch (RuntimeException e) {
            Log.w("BaseContent", "Unreadable date: " + text);
            return null;
        }
    }

    protected final Date getAsDate(Cursor cursor, int columnIndex) {
        if (columnIndex < 0 || cursor.isNull(columnIndex)) {
            return null;
        }
        return new Date(cursor.getLong(columnIndex));
    }

    protected final Date getAsDate(ContentValues values, String key) {
        Long time = values.getAsLong(key);
        return time == null ? null : new Date(time);
    }

    protected final void putContentValueAsDate(ContentValues values, String key, Date date) {
        if (date == null) {
            values.putNull(key);
        } else {
            values.put(key, date.getTime());
        }
    }

    protected final List<String> getAsStringList(Cursor cursor, int columnIndex) {
        if (columnIndex < 0 || cursor.isNull(columnIndex)) {
            return null;
        }
        return stringToList(cursor.getString(columnIndex));
    }

    protected final List<String> getAsStringList(ContentValues values, String key) {
        return stringToList(values.getAsString(key));
    }

    protected final void putAsStringList(ContentValues values, String key, List<String> list) {
        if (list == null) {
            values.putNull(key);
        } else {
            values.put(key, new JSONArray(list).toString());
        }
    }

    private static List<String> stringToList(String text) {
        if (text == null) {
            return null;
        }
        List<String> list = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.isNull(i) ? null : array.getString(i));
            }
        } catch (JSONException e) {
            Log.w("BaseContent", "Unreadable list: " + text);
        }
        return list;
    }
}
