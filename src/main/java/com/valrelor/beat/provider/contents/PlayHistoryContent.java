package com.valrelor.beat.provider.contents;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One row of the local play history: a track played on a channel, and when.
 */
public class PlayHistoryContent extends BaseContent {
    public static final Parcelable.Creator<PlayHistoryContent> CREATOR = new Parcelable.Creator<PlayHistoryContent>() {
        @Override
        public PlayHistoryContent createFromParcel(Parcel in) {
            return new PlayHistoryContent(in);
        }

        @Override
        public PlayHistoryContent[] newArray(int size) {
            return new PlayHistoryContent[size];
        }
    };

    public PlayHistoryContent() {
    }

    public PlayHistoryContent(Parcel in) {
        super(in);
    }

    public PlayHistoryContent(Cursor c) {
        setId(c.getLong(c.getColumnIndex("_id")));
        setTrackId(c.getString(c.getColumnIndex("track_id")));
        setChannelId(c.getInt(c.getColumnIndex("channel_id")));
        setCreatedAt(getAsDate(c, c.getColumnIndex("created_at")));
    }

    public final Long getId() {
        return values.getAsLong("_id");
    }

    public final void setId(long id) {
        values.put("_id", id);
    }

    public final String getTrackId() {
        return values.getAsString("track_id");
    }

    public final void setTrackId(String trackId) {
        values.put("track_id", trackId);
    }

    public final Integer getChannelId() {
        return values.getAsInteger("channel_id");
    }

    public final void setChannelId(int channelId) {
        values.put("channel_id", channelId);
    }

    public final Date getCreatedAt() {
        return getAsDate(values, "created_at");
    }

    public final void setCreatedAt(Date createdAt) {
        putContentValueAsDate(values, "created_at", createdAt);
    }

    /**
     * The stored value itself (epoch milliseconds), for comparisons in SQL.
     */
    public final Long getCreatedAtRaw() {
        return values.getAsLong("created_at");
    }
}
