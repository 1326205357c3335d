package com.valrelor.beat.provider.contents;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.valrelor.beat.api.model.Comment;

import java.util.Date;

/**
 * A review comment kept as column values, keyed by its own comment_id.
 */
public class CommentContent extends BaseContent {
    public static final Parcelable.Creator<CommentContent> CREATOR = new Parcelable.Creator<CommentContent>() {
        @Override
        public CommentContent createFromParcel(Parcel parcel) {
            return new CommentContent(parcel);
        }

        @Override
        public CommentContent[] newArray(int size) {
            return new CommentContent[size];
        }
    };

    public CommentContent(Parcel parcel) {
        super(parcel);
    }

    public CommentContent(Comment comment) {
        setId(comment.getId());
        setTrackId(comment.getTrackId());
        setUserId(comment.getUserId());
        setBody(comment.getBody());
        setCreatedAt(comment.getCreatedAt());
    }

    public CommentContent(Cursor cursor) {
        setId(cursor.getString(cursor.getColumnIndex("comment_id")));
        setTrackId(cursor.getString(cursor.getColumnIndex("track_id")));
        setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
        setBody(cursor.getString(cursor.getColumnIndex("body")));
        setCreatedAt(getAsDate(cursor, cursor.getColumnIndex("created_at")));
    }

    public final String getId() {
        return values.getAsString("comment_id");
    }

    private void setId(String id) {
        values.put("comment_id", id);
    }

    public final String getTrackId() {
        return values.getAsString("track_id");
    }

    private void setTrackId(String trackId) {
        values.put("track_id", trackId);
    }

    public final String getUserId() {
        return values.getAsString("user_id");
    }

    private void setUserId(String userId) {
        values.put("user_id", userId);
    }

    public final String getBody() {
        return values.getAsString("body");
    }

    private void setBody(String body) {
        values.put("body", body);
    }

    public final Date getCreatedAt() {
        return getAsDate(values, "created_at");
    }

    private void setCreatedAt(Date createdAt) {
        putContentValueAsDate(values, "created_at", createdAt);
    }

    /**
     * Merges comment into this one: each non-null field overwrites.
     */
    public final void update(CommentContent comment) {
        if (comment.getId() != null) {
            setId(comment.getId());
        }
        if (comment.getTrackId() != null) {
            setTrackId(comment.getTrackId());
        }
        if (comment.getUserId() != null) {
            setUserId(comment.getUserId());
        }
        if (comment.getBody() != null) {
            setBody(comment.getBody());
        }
        if (comment.getCreatedAt() != null) {
            setCreatedAt(comment.getCreatedAt());
        }
    }
}
