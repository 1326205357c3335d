/*
 * Stores feed entries in the "feeds" table. create and update each run in a transaction that rolls
 * back unless the write affects the expected number of rows, and findByFeedId reads back the first
 * matching row.
 */
package com.valrelor.beat.provider.db.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valrelor.beat.provider.contents.FeedContent;

public final class FeedTable extends Table {
    private static final String[] columns = new String[] {
        "_id",
        "feed_id",
        "type",
        "review_id",
        "friends_ids",
        "friends_count_id",
        "track_ids",
        "created_at",
    };
    
    
	public static FeedTable getInstance() {
		return i();
	}

	/**
	 * Each call builds a new instance; none is cached.
	 */
	public static synchronized FeedTable i() {
		return new FeedTable();
	}
    
	private FeedTable() {}

	@Override
	public final String getTableName() {
		return "feeds";
	}
	
	@Override
	public final String getCreateSql() {
		return "CREATE TABLE feeds(_id INTEGER PRIMARY KEY AUTOINCREMENT, feed_id TEXT, type TEXT, review_id TEXT, friends_ids TEXT, friends_count_id INTEGER, track_ids TEXT, created_at DATETIME); ";
	}

	public FeedContent create(FeedContent feed) {
		SQLiteDatabase db = getDB(true);
		// setTransactionSuccessful is reached only when insert does not return -1. Otherwise the
		// exception skips it, and endTransaction in the finally block rolls the insert back.
		db.beginTransaction();
		try {
		    if (db.insert("feeds", null, feed.getContentValues()) == -1L)
		    	throw new IllegalArgumentException("rowId == -1");
		    db.setTransactionSuccessful();
		} finally {
		    if (db.inTransaction())
		    	db.endTransaction();
		}
		return feed;
	}

	public FeedContent update(FeedContent feed) {
		SQLiteDatabase db = getDB(true);
		db.beginTransaction();
		try {
			int affected = db.update("feeds", feed.getContentValues(), "feed_id == ?", new String[] { feed.getFeedId() });
			// Exactly one row must match feed_id. Zero or two matches throw, and the finally block
			// then ends the transaction without success, so no row is changed.
			if (affected != 1)
				throw new IllegalStateException("affected rows != 1");
			db.setTransactionSuccessful();
		} finally {
			if (db.inTransaction())
				db.endTransaction();
		}
		return feed;
	}

	public FeedContent findByFeedId(String feedId) {
		Cursor c = null;
		try {
            c = getDB(false).query("feeds", columns, "feed_id = ?", new String[]{ feedId }, null, null, null);
            if (c != null && c.moveToFirst()) 
                return new FeedContent(c);
		} catch(Exception e) {
			return null;
		} finally {
            if (c != null)
                c.close();
        }
		return null;
	}
}
