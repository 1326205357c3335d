/*
 * Stores track metadata in the "tracks" table, where a track can be found by row id, track_id or
 * media_id, and the pair (track_id, media_id) has a unique index. Lookups return one TrackContent
 * or null. List methods build lists through cursorToTrackList and close their cursors.
 * updateOrCreate tries the row id, then track_id, then media_id to find a stored copy; it merges
 * into that copy and writes it back by row id, or inserts a new row and records its row id.
 */
package com.valrelor.beat.provider.db.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valrelor.beat.provider.contents.TrackContent;

import java.util.ArrayList;
import java.util.List;

public final class TrackTable extends Table {
    private static String[] columns = new String[] {
        "_id",
        "track_id",
        "media_id",
        "number",
        "disc_number",
        "name",
        "duration",
        "album_id",
        "album_media_id",
        "album_name",
        "album_art_url",
        "album_art_filepath",
        "blurred_album_art_url",
        "dominant_color",
        "available",
        "artist_id",
        "artist_media_id",
        "artist_name",
        "cover_artist_names",
        "featuring_artist_names",
        "credit_names",
        "audio_url",
        "audio_filepath",
        "lyrics",
        "bought",
        "bought_at",
        "starred_at",
        "starred",
        "added_at",
        "title_track",
        "star_count",
        "review_count",
        "parental_advisory",
        "artist_ids",
        "featuring_artist_ids",
        "popularity",
        "podcast",
        "aod_price_type",
        "mp3_price_type",
    };

    public static TrackTable getInstance() {
        return i();
    }

    public static TrackTable i() {
        return new TrackTable();
    }

    @Override
    public final String getTableName() {
        return "tracks";
    }

    public static String[] getColumnNames() {
        return columns;
    }

    @Override
    public final String getCreateSql() {
        return "CREATE TABLE tracks(_id INTEGER PRIMARY KEY AUTOINCREMENT, track_id TEXT, media_id TEXT, number INTEGER, disc_number INTEGER, name TEXT, duration INTEGER, album_id TEXT, album_media_id TEXT, album_name TEXT, album_art_url TEXT, album_art_filepath TEXT, blurred_album_art_url TEXT, dominant_color TEXT, available BOOLEAN, artist_id TEXT, artist_media_id TEXT, artist_name TEXT, cover_artist_names TEXT, featuring_artist_names TEXT, credit_names TEXT, audio_url TEXT, audio_filepath TEXT, lyrics TEXT, bought INTEGER, bought_at DATETIME, starred INTEGER, starred_at DATETIME, added_at DATETIME, title_track BOOLEAN,star_count INTEGER, review_count INTEGER, parental_advisory BOOLEAN, artist_ids TEXT, featuring_artist_ids TEXT, popularity INTEGER, podcast BOOLEAN, aod_price_type TEXT, mp3_price_type TEXT); CREATE INDEX tracks_track_id ON tracks(track_id); CREATE INDEX tracks_media_id ON tracks(media_id); CREATE UNIQUE INDEX tracks_track_id_media_id ON tracks(track_id, media_id); CREATE INDEX tracks_album_id ON tracks(album_id); CREATE INDEX tracks_album_media_id ON tracks(album_media_id); CREATE INDEX tracks_artist_id ON tracks(artist_id); CREATE INDEX tracks_artist_media_id ON tracks(artist_media_id); ";
    }

    public TrackContent findByTrackId(String trackId) {
        // A null id is rejected with an exception before any query runs.
        if (trackId == null)
            throw new IllegalArgumentException("Attempted to findByTrackId with null trackId");

        SQLiteDatabase db = getDB(false);
        // track_id has only a plain index, so several rows may share it; the "1" limit returns
        // whichever row the query yields first.
        Cursor c = db.query("tracks", columns, "track_id = ?", new String[] { trackId }, null, null, null, "1");
        TrackContent tc = null;
        if (c.moveToFirst())
            tc = new TrackContent(c);
        c.close();
        return tc;
    }

    public TrackContent findByMediaId(String mediaId) {
        SQLiteDatabase db = getDB(false);
        Cursor c = db.query("tracks", columns, "media_id = ?", new String[] { mediaId }, null, null, null, "1");
        TrackContent tc = null;
        if (c.moveToFirst())
            tc = new TrackContent(c);
        c.close();
        return tc;
    }

    public List<TrackContent> findByTrackIds(List<String> trackIds) {
        SQLiteDatabase db = getDB(false);
        // One bound argument is passed per id, so makeQueryPlaceholders is given the same count.
        // For ids a, b and c, the selection is built for three placeholders and the array holds a,
        // b, c.
        Cursor c = db.query("tracks", columns, "track_id IN (" + makeQueryPlaceholders(trackIds.size()) + ")",
                trackIds.toArray(new String[trackIds.size()]), null, null, null);
        List<TrackContent> tcs = cursorToTrackList(c);
        c.close();
        return tcs;
    }

    public List<TrackContent> findByAlbumId(String albumId) {
        SQLiteDatabase db = getDB(false);
        // Album order: by disc, then by track number within each disc.
        Cursor c = db.query("tracks", columns, "album_id = ?", new String[] { albumId }, null, null,
                "disc_number ASC, number ASC");
        List<TrackContent> tcs = cursorToTrackList(c);
        c.close();
        return tcs;
    }


    public List<TrackContent> findByAlbumMediaId(String albumId) {
        SQLiteDatabase db = getDB(false);
        // The albumId argument is compared with album_media_id, not album_id; the ordering is the
        // same as in findByAlbumId.
        Cursor c = db.query("tracks", columns, "album_media_id = ?", new String[] { albumId }, null, null,
                "disc_number ASC, number ASC");
        List<TrackContent> tcs = cursorToTrackList(c);
        c.close();
        return tcs;
    }

    public List<TrackContent> findByMixId(String mixId) {
        // The inner join keeps only mix_tracks rows whose track_id has a row in tracks, so entries
        // without a stored track are left out. The order comes from mix_tracks.position.
        String sql = "SELECT tracks.* FROM mix_tracks, tracks"
                + " WHERE mix_tracks.track_id = tracks.track_id"
                + " AND mix_tracks.mix_id = ?"
                + " ORDER BY mix_tracks.position ASC";
        SQLiteDatabase db = getDB(false);
        Cursor c = db.rawQuery(sql, new String[] { mixId });
        List<TrackContent> tcs = cursorToTrackList(c);
        c.close();
        return tcs;
    }

    public int getTrackCount() {
        SQLiteDatabase db = getDB(false);
        Cursor c = db.rawQuery("SELECT count(*) FROM tracks", null);
        // count(*) always yields exactly one row, so the result of moveToFirst is not checked.
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    public TrackContent update(TrackContent tc) {
        List<String> whereArgs = new ArrayList<String>(2);
        // The row is matched by its _id, so tc must carry the row id it was read with or given on
        // insert. A row id of 0 matches no AUTOINCREMENT row and is only logged.
        whereArgs.add(Long.toString(tc.getRowId()));

        SQLiteDatabase db = getDB(true);
        int affected = db.update("tracks", tc.getContentValues(), "_id = ?", whereArgs.toArray(new String[0]));
        if (affected <= 0)
            Log.e("TrackTable", "Error on update TrackContent");
        return tc;
    }

    public TrackContent updateOrCreate(TrackContent track) {
        TrackContent local = null;

        // First try to use rowid
        if (track.getRowId() > 0) {
            SQLiteDatabase db = getDB(false);
            Cursor c = db.query("tracks", columns, "_id = ?", new String[] { Long.toString(track.getRowId()) }, null, null, null, "1");
            if (c.moveToFirst())
                local = new TrackContent(c);
            c.close();
        }

        // If not found, try to use track id
        if (local == null && track.getId() != null)
            local = findByTrackId(track.getId());

        // If still not found, try to use media id
        if (local == null && track.getMediaId() != null)
            local = findByMediaId(track.getMediaId());

        TrackContent resultTc;
        if (local != null) {
            // The stored copy takes the incoming values, and update then writes it by local's row
            // id, so the matched row is the one rewritten.
            local.update(track);
            resultTc = update(local);
        } else {
            // A new row gets added_at as the current time in whole seconds when none was set; for
            // example, 5,250 ms becomes 5.
            if (track.getAddedAt() == null)
                track.setAddedAt(System.currentTimeMillis() / 1000L);

            long rowid = getDB(true).insert("tracks", null, track.getContentValues());
            // A positive row id is stored into track so that later calls can match it by _id. On
            // failure, track keeps its previous row id and is still returned.
            if (rowid > 0) {
                track.setRowId(rowid);
                resultTc = track;
            } else {
                Log.e("TrackTable", "Error on create TrackContent");
                resultTc = track;
            }
        }
        return resultTc;
    }

    public int deleteByTrackId(String trackId) {
        // Returns the number of rows removed; since track_id is not unique, this can be more than
        // one.
        return getDB(true).delete("tracks", "track_id = ?", new String[] { trackId });
    }

    public int deleteByMediaId(String mediaId) {
        return getDB(true).delete("tracks", "media_id = ?", new String[] { mediaId });
    }

    /**
     * Reads from the first row and leaves the cursor open; findByTrackIds, findByAlbumId,
     * findByAlbumMediaId and findByMixId close it themselves after this returns.
     */
    public static List<TrackContent> cursorToTrackList(Cursor c) {
        List<TrackContent> tracks = new ArrayList<TrackContent>(c.getCount());
        if (c.moveToFirst()) {
            do {
                tracks.add(new TrackContent(c));
            } while (c.moveToNext());
        }
        return tracks;
    }
}
