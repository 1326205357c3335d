/*
 * Log record holding an id, a creation time, log text and a retry count. No field has a JSON
 * annotation; the values are set through the setters. It parcels under version 2: the base header,
 * then those four fields in that order.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;

public class ContinuousLog extends BeatModel {

    private long id;
    /**
     * A raw long rather than a Date, so it skips the writeDate encoding and a zero or negative
     * value survives a parcel round trip unchanged.
     */
    private long createdAt;
    private String logContext;
    private int retryCount;

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public int getParcelVersion() {
        return 2;
    }

    public ContinuousLog() {
    }

    protected ContinuousLog(Parcel in) {
        super(in);
        this.id = in.readLong();
        this.createdAt = in.readLong();
        this.logContext = in.readString();
        this.retryCount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The order must match the Parcel constructor: id, createdAt, logContext, retryCount.
        dest.writeLong(this.id);
        dest.writeLong(this.createdAt);
        dest.writeString(this.logContext);
        dest.writeInt(this.retryCount);
    }

    public static final Creator<ContinuousLog> CREATOR = new Creator() {
        public ContinuousLog createFromParcel(Parcel source) {
            return new ContinuousLog(source);
        }

        public ContinuousLog[] newArray(int size) {
            return new ContinuousLog[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public String getLogContext() {
        return logContext;
    }

    public void setLogContext(String logContext) {
        this.logContext = logContext;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
