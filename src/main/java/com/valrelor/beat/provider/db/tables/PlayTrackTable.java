/*
 * Holds play_tracks rows recording a user's play of a track with its duration, start and end times
 * and a playing flag. create inserts one row, and cursorToPlayTrackContentList converts a caller's
 * cursor into PlayTrackContent objects.
 */
package com.valrelor.beat.provider.db.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valrelor.beat.provider.contents.PlayTrackContent;

import java.util.ArrayList;
import java.util.List;

public final class PlayTrackTable extends Table {
    private static String[] columns = new String[] {
        "_id",
        "user_id",
        "track_id",
        "duration",
        "started_at",
        "ended_at",
        "playing",
    };

    public static PlayTrackTable getInstance() {
        return i();
    }

    public static PlayTrackTable i() {
        return new PlayTrackTable();
    }

    @Override
    public final String getTableName() {
        return "play_tracks";
    }

    public static String[] getColumnNames() {
        return columns;
    }

    @Override
    public final String getCreateSql() {
        // user_id is UNIQUE, so the table holds at most one row per user_id value.
        return "CREATE TABLE play_tracks(_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT UNIQUE, track_id TEXT, duration INTEGER, started_at DATETIME, ended_at DATETIME, playing BOOLEAN ); ";
    }

    public PlayTrackContent create(PlayTrackContent ptc) {
        SQLiteDatabase db = getDB(true);
        // The row id returned by insert is not read; ptc is returned unchanged either way.
        db.insert("play_tracks", null, ptc.getContentValues());
        return ptc;
    }

    /**
     * Starts at the first row and leaves the cursor open for the caller to close.
     */
    public static List<PlayTrackContent> cursorToPlayTrackContentList(Cursor c) {
        List<PlayTrackContent> playTracks = new ArrayList<PlayTrackContent>(c.getCount());
        if (c.moveToFirst()) {
            do {
                playTracks.add(new PlayTrackContent(c));
            } while (c.moveToNext());
        }
        return playTracks;
    }
}
