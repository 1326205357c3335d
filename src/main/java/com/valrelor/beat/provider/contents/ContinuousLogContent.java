package com.valrelor.beat.provider.contents;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import com.valrelor.beat.api.model.ContinuousLog;

/**
 * One play log that could not be sent, keyed "cont_log_id", "cont_log_created_at",
 * "cont_log_context" and "cont_log_retry_cnt". It is resent until it succeeds or reaches
 * MAX_RETRY_COUNT tries.
 */
public class ContinuousLogContent extends BaseContent {
    public static final int MAX_RETRY_COUNT = 5;

    public static final Parcelable.Creator<ContinuousLogContent> CREATOR =
            new Parcelable.Creator<ContinuousLogContent>() {
                @Override
                public ContinuousLogContent createFromParcel(Parcel in) {
                    return new ContinuousLogContent(in);
                }

                @Override
                public ContinuousLogContent[] newArray(int size) {
                    return new ContinuousLogContent[size];
                }
            };

    public ContinuousLogContent(Parcel in) {
        super(in);
    }

    public ContinuousLogContent(ContinuousLog log) {
        setId(log.getId());
        values.put("cont_log_created_at", log.getCreatedAt());
        values.put("cont_log_context", log.getLogContext());
        setRetryCount(log.getRetryCount());
    }

    public ContinuousLogContent(Cursor c) {
        ContentValues newValues = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(c, newValues);
        values.putAll(newValues);
    }

    public final Long getId() {
        return values.getAsLong("cont_log_id");
    }

    public final void setId(long id) {
        values.put("cont_log_id", id);
    }

    public final long getCreatedAt() {
        Long created = values.getAsLong("cont_log_created_at");
        return created == null ? 0L : created;
    }

    public final String getLogContext() {
        return values.getAsString("cont_log_context");
    }

    public final int getRetryCount() {
        Integer count = values.getAsInteger("cont_log_retry_cnt");
        return count == null ? 0 : count;
    }

    public final void setRetryCount(int retryCount) {
        values.put("cont_log_retry_cnt", retryCount);
    }

    public final boolean isMaxRetied() {
        return getRetryCount() >= MAX_RETRY_COUNT;
    }

    @Override
    public String toString() {
        return "ContinuousLogContent{ " + getId() + " , " + getCreatedAt() + ", " + getRetryCount() + " }";
    }
}
