/*
 * Stores reviews in the "reviews" table, keyed by the text id. updateOrCreate uses findById to
 * decide: an existing review is merged with the incoming one and rewritten, otherwise the incoming
 * one is inserted. find lists the latest reviews. The results of insert and update are not
 * checked, and the object written is returned.
 */
package com.valrelor.beat.provider.db.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valrelor.beat.provider.contents.ReviewContent;

import java.util.ArrayList;
import java.util.List;

public final class ReviewTable extends Table {
    private static String[] columns = new String[] {
        "id",
        "track_id",
        "user_id",
        "body",
        "likes",
        "created_at",
        "sticker_id",
        "comments_count",
    };

    public static ReviewTable getInstance() {
        return i();
    }

    public static ReviewTable i() {
        return new ReviewTable();
    }

    @Override
    public final String getTableName() {
        return "reviews";
    }
    
    @Override
    public final String getCreateSql() {
        // created_at is declared TEXT here, so the ordering in find compares the stored text.
        return "CREATE TABLE reviews(id TEXT PRIMARY KEY, track_id TEXT,user_id TEXT,body TEXT,likes TEXT,created_at TEXT,sticker_id INTEGER,comments_count INTEGER);";
    }


    public List<ReviewContent> find(int limit) {
        SQLiteDatabase db = getDB(false);
        // Newest first by created_at, with limit passed as the SQL LIMIT; each row becomes a
        // ReviewContent, and the cursor is closed before returning.
        Cursor c = db.query("reviews", columns, null, null, null, null, "created_at DESC", Integer.toString(limit));
        List<ReviewContent> tcs = new ArrayList<ReviewContent>(c.getCount());
        if (c.moveToFirst()) {
            do {
                tcs.add(new ReviewContent(c));
            } while (c.moveToNext());
        }
        c.close();
        return tcs;
    }


    public ReviewContent findById(String id) {
        SQLiteDatabase db = getDB(false);
        Cursor c = db.query("reviews", columns, "id = ?", new String[] { id }, null, null, null, "1");
        ReviewContent tc = null;
        if (c.moveToFirst())
            tc = new ReviewContent(c);
        c.close();
        return tc;
    }
    
    
    public ReviewContent create(ReviewContent rc) {
        SQLiteDatabase db = getDB(true);
        db.insert("reviews", null, rc.getContentValues());
        return rc;
    }


    public ReviewContent update(ReviewContent rc) {
        SQLiteDatabase db = getDB(true);
        db.update("reviews", rc.getContentValues(), "id = ?", new String[] {rc.getId()});
        return rc;
    }


    public ReviewContent updateOrCreate(ReviewContent rc) {
        ReviewContent c = findById(rc.getId());
        if (c != null) {
            // The stored copy takes the incoming values and is the object written and returned,
            // not rc.
            c.update(rc);
            return update(c);
        } else {
            return create(rc);
        }
            
    }
}
