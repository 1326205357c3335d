package com.valrelor.beat.local;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Test stand-in for the device's media store ("media" authority): audio media and album rows in an
 * in-memory SQLite database, queried with the caller's selection, order and "limit" parameter.
 */
public final class DeviceMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, title TEXT, album TEXT, album_id INTEGER, artist TEXT,"
                + " artist_id INTEGER, _data TEXT, track INTEGER, year INTEGER, duration INTEGER, date_added INTEGER,"
                + " mime_type TEXT, is_music INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, artist TEXT, minyear INTEGER, maxyear INTEGER,"
                + " numsongs INTEGER, album_art TEXT)");
        db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY, artist TEXT, number_of_albums INTEGER, number_of_tracks INTEGER)");
        return true;
    }

    private static String table(Uri uri) {
        String last = uri.getPathSegments().get(uri.getPathSegments().size() - 1);
        return "albums".equals(last) ? "albums" : "artists".equals(last) ? "artists" : "media";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query(table(uri), projection, selection, args, null, null, sortOrder, uri.getQueryParameter("limit"));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
