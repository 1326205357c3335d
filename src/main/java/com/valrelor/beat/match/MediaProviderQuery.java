/*
 * Reads local audio metadata from the Android media store through the ContentResolver of one
 * shared instance. The query overloads can add a "limit" URI parameter, and they turn a missing
 * resolver or an UnsupportedOperationException into a null cursor. The track and album helpers
 * build their selections on top of these overloads. getTrack runs a track query and maps the first
 * row into a LocalTrack. When asked, it runs a second album query for the cover path, and it
 * closes both cursors itself.
 */
package com.valrelor.beat.match;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.valrelor.beat.BeatApp;

public class MediaProviderQuery {

    private static MediaProviderQuery query;

    /**
     * Created on the first call with the application instance from BeatApp, then reused
     * afterwards.
     */
    public static MediaProviderQuery getQuery() {
        if (query == null) {
            query = new MediaProviderQuery(BeatApp.getInstance());
        }
        return query;
    }

    /**
     * getTrack looks up columns by name in cursors opened with this projection, so dropping TITLE,
     * ALBUM, ARTIST, DATA, MIME_TYPE, DURATION or ALBUM_ID makes it throw
     * IllegalArgumentException.
     */
    public static final String[] trackProjection = new String[] {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.YEAR,
            MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.MIME_TYPE
    };

    public static final String[] albumProjection = new String[] {
            MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST,
            MediaStore.Audio.Albums.FIRST_YEAR, MediaStore.Audio.Albums.LAST_YEAR, MediaStore.Audio.Albums.NUMBER_OF_SONGS,
            MediaStore.Audio.Albums.ALBUM_ART
    };

    public static final String[] artistProjection = new String[] {
            MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST, "number_of_albums", "number_of_tracks"
    };

    private static final String[] albumArtProjection = new String[] {
            MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART
    };

    public Context context;

    public MediaProviderQuery(Context context) {
        this.context = context;
    }

    /**
     * Returns null when no resolver exists or when the provider throws
     * UnsupportedOperationException, which is logged; any other exception reaches the caller. The
     * caller owns a returned cursor and must close it.
     */
    public Cursor query(Uri uri, String[] projection, String where, String[] selectionArgs, String sortOrder, int limit) {
        Cursor c = null;

        try {
            ContentResolver resolver = context.getContentResolver();
            if (resolver == null)  {
                return null;
            }

            // A limit of 0 or less adds no parameter, so the query is unbounded; a limit of 25
            // yields limit=25.
            if (limit > 0) {
                uri = uri.buildUpon().appendQueryParameter("limit", String.valueOf(limit)).build();
            }
            c = resolver.query(uri, projection, where, selectionArgs, sortOrder);
        } catch (UnsupportedOperationException ex) {
            Log.e("MediaProviderQuery", "error on query media provider", ex);
        }
          return c;
    }

    /**
     * Works like the overload above, but the failure is not logged. The limit parameter carries
     * offset and count together, so offset 40 and limit 20 give "40,20". The offset is dropped
     * whenever limit is 0 or less.
     */
    public Cursor query(Uri uri, String[] projection, String where, String[] selectionArgs, String sortOrder, int offset, int limit) {
        Cursor c = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            if (resolver == null)  {
                return null;
            }

            if (limit > 0) {
                uri = uri.buildUpon().appendQueryParameter("limit", String.format("%d,%d", offset, limit)).build();
            }
            c = resolver.query(uri, projection, where, selectionArgs, sortOrder);
        } catch (UnsupportedOperationException ex) {
            // noop
        }
        return c;
    }

    /**
     * Passes limit 0, so no limit parameter is appended.
     */
    public Cursor query(Uri uri, String[] projection, String where, String[] selectionArgs, String sortOrder) {
        return query(uri, projection, where, selectionArgs, sortOrder, 0);
    }

    /**
     * Counts by opening the full music cursor and reading its row count; a null cursor counts as
     * 0.
     */
    public final int getAllTracksCount() {
        Cursor cursor = getAllTracksCursor(null, null);
        if (cursor == null) {
            return 0;
        }
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Selects only rows with is_music=1 on external storage, with no row limit.
     */
    public final Cursor getAllTracksCursor(String filterString, String sortOrder) {
        String where = "";

        where = "is_music=1" + where;

        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        return query(uri, trackProjection, where, null, sortOrder);
    }

    public final Cursor getAllTracksCursor(int offset, int limit, String sortOrder) {
        String[] selectionArgs = null;
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        return query(uri, trackProjection, "is_music = 1", selectionArgs, sortOrder, offset, limit);
    }

    /**
     * The id is concatenated into the selection as a number, so no selection arguments are needed;
     * getTrack reads only the first row.
     */
    public final Cursor getAlbumCursor(long mediaId) {
        String where = MediaStore.Audio.Albums._ID + "=" + mediaId;
        return query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumProjection,
                where, null, MediaStore.Audio.Albums.LAST_YEAR + " DESC");
    }

    public final Cursor getTrackCursor(long mediaId) {
        String where = MediaStore.Audio.Media._ID + "=" + mediaId;
        return query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, trackProjection,
                where, null, null);
    }

    /**
     * Maps only the first row. The passed cursor is closed in every case, including the null
     * result for a null or empty cursor, so callers must not use it afterwards. uri takes the DATA
     * column.
     */
    private LocalTrack getTrack(Cursor cursor, boolean albumArt) {
        try {
            if (cursor != null && cursor.moveToFirst()) {
                LocalTrack localTrack = new LocalTrack();
                localTrack.id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                localTrack.title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                localTrack.album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                localTrack.artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                localTrack.uri = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                localTrack.mime = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
                localTrack.duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                if (albumArt) {
                    // The album lookup uses the row's ALBUM_ID. Its cursor is closed even if
                    // reading the art column throws, and with no album row albumArt stays null.
                    Cursor albumCursor = getAlbumCursor(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)));
                    try {
                        if (albumCursor != null && albumCursor.moveToFirst()) {
                            localTrack.albumArt = albumCursor.getString(albumCursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_ART));
                        }
                    } finally {
                        if (albumCursor != null) {
                            albumCursor.close();
                        }
                    }
                }

                return localTrack;
            }

            return null;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null when no track has this id.
     */
    public final LocalTrack getTrack(long id, boolean loadAlbumArt) {
        Cursor cursor = getTrackCursor(id);
        return getTrack(cursor, loadAlbumArt);
    }
}
