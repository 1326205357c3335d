/*
 * Keeps comments in the comments table, keyed by the comment's own text id and linked to a track
 * and a user. It reads one comment by id and creates or updates rows inside transactions. A failed
 * write throws instead of returning a status.
 */
package com.valrelor.beat.provider.db.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valrelor.beat.provider.contents.CommentContent;

public final class CommentTable extends Table {
    /**
     * The name is private, so other classes must get it through getTableName.
     */
    private static final String TABLE_NAME = "comments";

    private static final String[] columns = {
            "comment_id",
            "track_id",
            "user_id",
            "body",
            "created_at"
    };

    public static CommentTable i() {
        return getInstance();
    }

    public static synchronized CommentTable getInstance() {
        return new CommentTable();
    }

    /**
     * The constructor is private, so instances come only from getInstance.
     */
    private CommentTable() {
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getCreateSql() {
        StringBuilder sb = new StringBuilder("CREATE TABLE ");
        sb.append(getTableName()).append("(");
        // The primary key is the comment id text, so inserting the same id twice fails.
        sb.append("comment_id").append(" TEXT PRIMARY KEY , ");
        sb.append("track_id").append(" TEXT, ");
        sb.append("user_id").append(" TEXT, ");
        sb.append("body").append(" TEXT, ");
        sb.append("created_at").append(" DATETIME");
        sb.append("); ");
        return sb.toString();
    }

    public CommentContent findByCommentId(String commentId) {
        Cursor cursor = null;
        try {
            // No limit is needed, because the primary key allows at most one matching row.
            cursor = getDB(false).query(TABLE_NAME, columns, "comment_id = ?", new String[]{commentId}, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            // The cursor is read before the finally block closes it, so CommentContent must copy
            // what it needs during construction.
            return new CommentContent(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public CommentContent create(CommentContent comment) {
        SQLiteDatabase db = getDB(true);
        // The transaction wraps a single insert, so a failed insert shows up as an exception with
        // nothing committed.
        db.beginTransaction();
        try {
            long rowId = db.insert(TABLE_NAME, null, comment.getContentValues());
            // insert returns -1 when a constraint fails, for example on a duplicate comment_id.
            // Throwing skips setTransactionSuccessful, so endTransaction rolls the work back.
            if (rowId == -1) {
                throw new IllegalArgumentException("rowId == -1");
            }
            db.setTransactionSuccessful();
        } finally {
            // Checks that a transaction is still open before ending it.
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
        return comment;
    }

    public CommentContent update(CommentContent comment) {
        SQLiteDatabase db = getDB(true);
        db.beginTransaction();
        try {
            // Exactly one row must change. An unknown comment id changes zero rows, so it throws
            // and the transaction is rolled back.
            int affectedRows = db.update(TABLE_NAME, comment.getContentValues(), "comment_id == ?", new String[]{comment.getId()});
            if (affectedRows != 1) {
                throw new IllegalStateException("affected rows != 1");
            }
            db.setTransactionSuccessful();
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
        return comment;
    }
}
