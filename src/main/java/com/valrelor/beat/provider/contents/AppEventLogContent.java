/*
 * Holds one app event log entry as column-keyed values in the inherited map, built from an
 * AppEventLog model, a database row or a Parcel. The model constructor copies the id, creation
 * time, event name and app version. The getters read those same keys back.
 */
package com.valrelor.beat.provider.contents;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import com.valrelor.beat.api.model.AppEventLog;

public class AppEventLogContent extends BaseContent {

    public static final Parcelable.Creator<AppEventLogContent> CREATOR =
            new Parcelable.Creator<AppEventLogContent>() {
                @Override
                public AppEventLogContent createFromParcel(Parcel in) {
                    return new AppEventLogContent(in);
                }

                @Override
                public AppEventLogContent[] newArray(int size) {
                    return new AppEventLogContent[size];
                }
    };

    protected AppEventLogContent() {}

    public AppEventLogContent(Parcel in) {
        super(in);
    }

    public AppEventLog appEventLog;

    public AppEventLogContent(AppEventLog appEventLog) {
        // Takes the model's id only when no log_id is in values yet.
        if (getId() == null) {
            setId(appEventLog.getId());
        }

        long created = appEventLog.getCreatedAt();
        values.put("log_created_at", created);

        String eventName = appEventLog.getEventName();
        values.put("log_name", eventName);

        String appVersion = appEventLog.getAppVersion();
        values.put("version", appVersion);
    }

    /**
     * Copies every column of the current row by name, so the table must use log_id,
     * log_created_at, log_name and version for the getters to work.
     */
    public AppEventLogContent(Cursor c) {
        super();

        ContentValues newValues = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(c, newValues);
        getContentValues().putAll(newValues);
    }

    public final Long getId() {
        return values.getAsLong("log_id");
    }

    public final void setId(long id) {
        values.put("log_id", id);
    }

    public final long getCreatedAt() {
        // Unboxes, so a record without log_created_at throws NullPointerException.
        return values.getAsLong("log_created_at");
    }

    public final String getEventName() {
        return values.getAsString("log_name");
    }

    public final String getAppVersion() {
        return values.getAsString("version");
    }

    @Override
    public String toString() {
        // Shows the id, creation time and app version; the event name is left out.
        return "ContinuousLogContent{ " + getId() + " , " + getCreatedAt() + ", " + getAppVersion() + " }";
    }
}
