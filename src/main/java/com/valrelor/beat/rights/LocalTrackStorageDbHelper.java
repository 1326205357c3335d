/*
 * Creates and versions the local_storage.db database holding the stored_tracks table that
 * LocalTrackStorageManager reads and writes, with indexes on download_id, track_id and local_id to
 * back its lookups by those columns.
 */
package com.valrelor.beat.rights;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class LocalTrackStorageDbHelper extends SQLiteOpenHelper {
    public LocalTrackStorageDbHelper(Context context) {
        // Version 2; any change to this number, up or down, drops and recreates the table through
        // onUpgrade.
        super(context, "local_storage.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE stored_tracks (_id integer primary key autoincrement, track_id text not null, user_id text not null, local_id integer, download_id integer not null, status integer not null, local_path text);");
        db.execSQL("create index stored_tracks_downloadId_idx on stored_tracks(download_id);");
        db.execSQL("create index stored_tracks_trackId_idx on stored_tracks(track_id);");
        db.execSQL("create index stored_tracks_localId_idx on stored_tracks(local_id);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("beat.local.storage",
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // There is no migration: every stored row is lost and the schema is rebuilt from onCreate.
        db.execSQL("DROP TABLE IF EXISTS stored_tracks");
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}
