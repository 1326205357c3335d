/*
 * Defines the albums table with indexes on its lookup columns, and keeps album rows in step with
 * AlbumContent objects. The finders return the first row that matches an album id or a media id,
 * or null. updateOrCreate looks for an existing row by row id, then album id, then media id. It
 * merges the new content into the first match and writes it back, or inserts a new row when
 * nothing matches, and reports success as a boolean.
 */
package com.valrelor.beat.provider.db.tables;

import android.database.Cursor;
import android.provider.BaseColumns;

import com.valrelor.beat.provider.contents.AlbumContent;

import java.util.ArrayList;
import java.util.List;

public final class AlbumTable extends Table {
    public static final String TABLE_NAME = "albums";

    /**
     * Used as the projection for every query here, and AlbumContent(cursor) reads rows in this
     * shape.
     */
    private static String[] columns = {BaseColumns._ID, "album_id", "media_id", "name", "artist_id", "artist_media_id",
            "artist_name", "cover_url", "cover_filepath", "blurred_cover_url", "dominant_color", "released",
            "released_at", "tracks_count", "discs_count", "label", "type", "publisher"};

    public static AlbumTable i() {
        return getInstance();
    }

    public static AlbumTable getInstance() {
        return new AlbumTable();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getCreateSql() {
        StringBuilder sb = new StringBuilder("CREATE TABLE ");
        sb.append(getTableName()).append("(");
        sb.append(BaseColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("album_id").append(" TEXT,");
        sb.append("media_id").append(" TEXT,");
        sb.append("name").append(" TEXT, ");
        sb.append("artist_id").append(" TEXT, ");
        sb.append("artist_media_id").append(" TEXT, ");
        sb.append("artist_name").append(" TEXT, ");
        sb.append("cover_url").append(" TEXT, ");
        sb.append("cover_filepath").append(" TEXT, ");
        sb.append("blurred_cover_url").append(" TEXT, ");
        sb.append("dominant_color").append(" TEXT, ");
        sb.append("released").append(" INTEGER, ");
        sb.append("released_at").append(" DATETIME, ");
        sb.append("tracks_count").append(" INTEGER, ");
        sb.append("discs_count").append(" INTEGER, ");
        sb.append("label").append(" TEXT, ");
        sb.append("type").append(" INTEGER, ");
        sb.append("publisher").append(" TEXT");
        sb.append(");");
        // The indexes cover the columns the finders filter on (album_id, media_id) and the two
        // artist keys.
        sb.append("CREATE INDEX albums_").append("album_id").append(" ");
        sb.append("ON ").append(getTableName()).append("(").append("album_id").append(");");
        sb.append("CREATE INDEX albums_").append("media_id").append(" ");
        sb.append("ON ").append(getTableName()).append("(").append("media_id").append(");");
        sb.append("CREATE INDEX albums_").append("artist_id").append(" ");
        sb.append("ON ").append(getTableName()).append("(").append("artist_id").append(");");
        sb.append("CREATE INDEX albums_").append("artist_media_id").append(" ");
        sb.append("ON ").append(getTableName()).append("(").append("artist_media_id").append(");");
        return sb.toString();
    }

    public AlbumContent findByAlbumId(String albumId) {
        // The limit of 1 returns only the first row when several share an album id. Inside this
        // class it is called only with a non-null id.
        Cursor cursor = getDB(false).query(TABLE_NAME, columns, "album_id = ?", new String[]{albumId}, null, null, null, "1");
        AlbumContent content = null;
        if (cursor.moveToFirst()) {
            content = new AlbumContent(cursor);
        }
        cursor.close();
        return content;
    }

    public AlbumContent findByMediaId(String mediaId) {
        Cursor cursor = getDB(false).query(TABLE_NAME, columns, "media_id = ?", new String[] { mediaId }, null, null, null, "1");
        AlbumContent content = null;
        if (cursor.moveToFirst()) {
            content = new AlbumContent(cursor);
        }
        cursor.close();
        return content;
    }


    public boolean updateOrCreate(AlbumContent contentNew) {
        AlbumContent contentOld = null;

        Long albumRowId = contentNew.getRowId();
        // The row id is checked first, so a known row is updated even if its album id or media id
        // has changed.
        if (albumRowId != null) {
            Cursor cursor = getDB(false).query(TABLE_NAME, columns, BaseColumns._ID + " = ?", new String[]{ Long.toString(albumRowId) }, null, null, null, "1");
            if (cursor.moveToFirst()) {
                contentOld = new AlbumContent(cursor);
            }
            cursor.close();
        }

        // Each fallback runs only while nothing has been found, which makes the order row id,
        // album id, media id the precedence. For example, content with no row id and album id A
        // updates the stored row with A, even if its media id differs.
        if (contentOld == null && contentNew.getAlbumId() != null) {
            contentOld = findByAlbumId(contentNew.getAlbumId());
        }

        if (contentOld == null && contentNew.getMediaId() != null) {
            contentOld = findByMediaId(contentNew.getMediaId());
        }

        long rowId;
        if (contentOld != null) {
            // The stored object takes in the new values but keeps its own row id, which is then
            // used in the WHERE clause.
            contentOld.update(contentNew);
            List<String> whereArgs = new ArrayList<String>(2);
            whereArgs.add(Long.toString(contentOld.getRowId()));
            // For an update, rowId holds the number of changed rows, not an id. One changed row
            // means success.
            rowId = getDB(true).update(TABLE_NAME, contentOld.getContentValues(), BaseColumns._ID + " = ?", whereArgs.toArray(new String[0]));
        } else {
            // insert returns the new id or -1, so a failed insert makes the method return false.
            rowId = getDB(true).insert(TABLE_NAME, null, contentNew.getContentValues());
            contentNew.setRowId(rowId);
        }

        // Returns true when the update changed at least one row or the insert produced a positive
        // id.
        return rowId > 0;
    }
}
