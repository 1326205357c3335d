/*
 * Reads play history rows, each pairing a track_id and channel_id with a created_at time.
 * findHistory and isInHistory query the table, pass the cursor to a shared helper that builds
 * PlayHistoryContent objects, then close it.
 */
package com.valrelor.beat.provider.db.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valrelor.beat.provider.contents.PlayHistoryContent;

import java.util.ArrayList;
import java.util.List;

public final class PlayHistoryTable extends Table {
    private static String[] columns = new String[] {
        "_id",
        "track_id",
        "channel_id",
        "created_at",
    };

    public static PlayHistoryTable getInstance() {
        return i();
    }

    public static PlayHistoryTable i() {
        return new PlayHistoryTable();
    }

    @Override
    public final String getTableName() {
        return "play_history";
    }

    public static String[] getColumnNames() {
        return columns;
    }

    @Override
    public final String getCreateSql() {
        return "CREATE TABLE play_history(_id INTEGER PRIMARY KEY AUTOINCREMENT, track_id TEXT, channel_id INTEGER, created_at DATETIME ); CREATE INDEX play_history_track_id ON play_history(track_id); CREATE INDEX play_history_channel_id ON play_history(channel_id); ";
    }

    public List<PlayHistoryContent> findHistory() {
        SQLiteDatabase db = getDB(false);
        // Newest first, capped at 100 rows.
        Cursor c = db.query("play_history", columns, null, null, null, null, "created_at DESC", "100");
        List<PlayHistoryContent> tcs = cursorToPlayHistoryContentList(c);
        c.close();
        return tcs;
    }

    public boolean isInHistory(String trackId) {
        SQLiteDatabase db = getDB(false);
        // Every row for the track is loaded only to test whether at least one exists.
        Cursor c = db.query("play_history", columns, "track_id = ?",
                new String[] { trackId }, null, null, null);
        List<PlayHistoryContent> tcs = cursorToPlayHistoryContentList(c);
        c.close();

        return tcs.size() > 0;
    }

    /**
     * Walks from the first row to the last and leaves closing to the caller; an empty cursor gives
     * an empty list.
     */
    private static List<PlayHistoryContent> cursorToPlayHistoryContentList(Cursor c) {
        List<PlayHistoryContent> playTracks = new ArrayList<PlayHistoryContent>(c.getCount());
        if (c.moveToFirst()) {
            do {
                playTracks.add(new PlayHistoryContent(c));
            } while (c.moveToNext());
        }
        return playTracks;
    }
}
