/*
 * Defines the artists table with indexes on artist_id and media_id, and keeps artist rows in step
 * with ArtistContent objects. The finders return the first row that matches an artist id or a
 * media id, or null when the id is null or nothing matches. updateOrCreate searches by row id,
 * then artist id, then media id. It merges into the first match and updates that row, or inserts
 * the new content, and returns the resulting object.
 */
package com.valrelor.beat.provider.db.tables;

import android.database.Cursor;
import android.provider.BaseColumns;

import com.valrelor.beat.provider.contents.ArtistContent;

import java.util.ArrayList;
import java.util.List;

public final class ArtistTable extends Table {
    public static final String TABLE_NAME = "artists";

    /**
     * Used as the projection for every query here, and ArtistContent(cursor) reads rows in this
     * shape.
     */
    private static String[] columns = {BaseColumns._ID, "artist_id", "media_id", "name", "artist_image_url",
            "artist_blurred_image_url", "dominant_color", "tracks_count", "albums_count", "total_tracks_count",
            "total_albums_count"};

    public static ArtistTable i() {
        return getInstance();
    }

    public static ArtistTable getInstance() {
        return new ArtistTable();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getCreateSql() {
        StringBuilder sb = new StringBuilder("CREATE TABLE ");
        sb.append(TABLE_NAME).append("(");
        sb.append(BaseColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("artist_id").append(" TEXT,");
        sb.append("media_id").append(" TEXT,");
        sb.append("name").append(" TEXT, ");
        sb.append("artist_image_url").append(" TEXT, ");
        sb.append("artist_blurred_image_url").append(" TEXT, ");
        sb.append("dominant_color").append(" TEXT, ");
        // The four counts are NOT NULL. An insert whose values leave any of them null fails, and
        // the -1 from insert becomes the object's row id.
        sb.append("tracks_count").append(" INTEGER NOT NULL, ");
        sb.append("albums_count").append(" INTEGER NOT NULL, ");
        sb.append("total_tracks_count").append(" INTEGER NOT NULL, ");
        sb.append("total_albums_count").append(" INTEGER NOT NULL ");
        sb.append(");");
        sb.append("CREATE INDEX artists_").append("artist_id").append(" ");
        sb.append("ON ").append(TABLE_NAME).append("(").append("artist_id").append(");");
        sb.append("CREATE INDEX artists_").append("media_id").append(" ");
        sb.append("ON ").append(TABLE_NAME).append("(").append("media_id").append(");");
        return sb.toString();
    }

    public ArtistContent findByArtistId(String artistId) {
        ArtistContent content = null;
        // A null id returns null without touching the database, so no null is ever bound into the
        // query.
        if (artistId != null) {
            Cursor cursor = getDB(false).query(TABLE_NAME, columns, "artist_id = ?", new String[] { artistId }, null, null, null, "1");
            if (cursor.moveToFirst()) {
                content = new ArtistContent(cursor);
            }
            cursor.close();
        }
        return content;
    }

    public ArtistContent findByMediaId(String mediaId) {
        ArtistContent content = null;
        if (mediaId != null) {
            Cursor cursor = getDB(false).query(TABLE_NAME, columns, "media_id = ?", new String[] { mediaId }, null, null, null, "1");
            if (cursor.moveToFirst()) {
                content = new ArtistContent(cursor);
            }
            cursor.close();
        }
        return content;
    }

    public ArtistContent updateOrCreate(ArtistContent contentNew) {
        ArtistContent contentOld = null;

        Long artistRowId = contentNew.getRowId();
        // The row id is tried first, so a stored row is found even if its artist id or media id
        // has changed.
        if (artistRowId != null) {
            Cursor cursor = getDB(false).query(TABLE_NAME, columns, BaseColumns._ID + " = ?", new String[]{ Long.toString(artistRowId) }, null, null, null, "1");
            if (cursor.moveToFirst()) {
                contentOld = new ArtistContent(cursor);
            }
            cursor.close();
        }

        // Each fallback runs only while nothing has been found, which makes the order row id,
        // artist id, media id the precedence.
        if (contentOld == null && contentNew.getArtistId() != null) {
            contentOld = findByArtistId(contentNew.getArtistId());
        }

        if (contentOld == null && contentNew.getMediaId() != null) {
            contentOld = findByMediaId(contentNew.getMediaId());
        }

        if (contentOld != null) {
            // The stored object takes in the new values and keeps its own row id for the WHERE
            // clause.
            contentOld.update(contentNew);
            List<String> whereArgs = new ArrayList<String>(2);
            whereArgs.add(Long.toString(contentOld.getRowId()));
            // The count of changed rows is ignored, so the merged object is returned whether or
            // not the update changed anything.
            getDB(true).update(TABLE_NAME, contentOld.getContentValues(), BaseColumns._ID + " = ?", whereArgs.toArray(new String[0]));
        } else {
            // When nothing matched, the new content itself is returned, carrying the id from
            // insert, which is -1 if the insert failed.
            contentOld = contentNew;
            long rowId = getDB(true).insert(TABLE_NAME, null, contentNew.getContentValues());
            contentOld.setRowId(rowId);
        }

        return contentOld;
    }
}
