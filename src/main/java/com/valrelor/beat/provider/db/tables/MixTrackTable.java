/*
 * Maps mix_tracks rows, each linking one track to one mix at a position, with (mix_id, track_id)
 * as the key. find looks up one pair and findByMixId lists a mix's rows in position order.
 * updateOrCreate uses find to either merge the incoming values into the stored row and rewrite it,
 * or insert a new row. Write failures are logged, not thrown.
 */
package com.valrelor.beat.provider.db.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valrelor.beat.provider.contents.MixTrackContent;

import java.util.ArrayList;
import java.util.List;

public final class MixTrackTable extends Table {
    private static String[] columns = new String[] {
        "mix_id",
        "track_id",
        "position",
        "voice_caption_url",
        "created_at",
    };

    public static MixTrackTable getInstance() {
        return i();
    }

    public static MixTrackTable i() {
        return new MixTrackTable();
    }

    @Override
    public final String getTableName() {
        return "mix_tracks";
    }

    public static String[] getColumnNames() {
        return columns;
    }

    @Override
    public final String getCreateSql() {
        return "CREATE TABLE mix_tracks(mix_id TEXT NOT NULL, track_id TEXT NOT NULL, position INTEGER NOT NULL, voice_caption_url TEXT, created_at DATETIME, PRIMARY KEY (mix_id, track_id)); CREATE INDEX mix_tracks_mix_id ON mix_tracks(mix_id);CREATE INDEX mix_tracks_track_id ON mix_tracks(track_id);CREATE UNIQUE INDEX mix_tracks_mix_id_track_id ON mix_tracks(mix_id, track_id);";
    }

    public MixTrackContent find(String mixId, String trackId) {
        List<String> selectionArgs = new ArrayList<String>(2);
        selectionArgs.add(mixId);
        selectionArgs.add(trackId);

        SQLiteDatabase db = getDB(false);
        // Both halves of the primary key are bound, so at most one row can match.
        Cursor c = db.query("mix_tracks", columns, "mix_id = ?  AND track_id = ?",
                selectionArgs.toArray(new String[0]), null, null, null, "1");
        MixTrackContent mc = null;
        if (c.moveToFirst())
            mc = new MixTrackContent(c);
        c.close();
        return mc;
    }

    public List<MixTrackContent> findByMixId(String mixId) {
        SQLiteDatabase db = getDB(false);
        // position ASC gives the mix's track order; a mix with no rows yields an empty list.
        Cursor c = db.query("mix_tracks", columns, "mix_id = ?",
                new String[] { mixId }, null, null, "position ASC");
        List<MixTrackContent> mcs = new ArrayList<MixTrackContent>(c.getCount());
        if (c.moveToFirst()) {
            do {
                mcs.add(new MixTrackContent(c));
            } while (c.moveToNext());
        }
        c.close();
        return mcs;
    }

    public int deleteByMixId(String mixId) {
        List<String> whereArgs = new ArrayList<String>(2);
        // Only mixId is bound. The method returns the number of rows removed, 0 if the mix had
        // none.
        whereArgs.add(mixId);

        SQLiteDatabase db = getDB(true);
        return db.delete("mix_tracks", "mix_id = ?", whereArgs.toArray(new String[0]));
    }

    public MixTrackContent update(MixTrackContent mc) {
        List<String> whereArgs = new ArrayList<String>(2);
        whereArgs.add(mc.getMixId());
        // getKey() supplies the track_id half of the key, matching how updateOrCreate looks the
        // row up.
        whereArgs.add(mc.getKey());

        SQLiteDatabase db = getDB(true);
        // A zero count, meaning no row has this pair, is only logged; mc is still returned.
        int affected = db.update(
                "mix_tracks", mc.getContentValues(),
                "mix_id = ?  AND track_id = ?",
                whereArgs.toArray(new String[0]));
        if (affected <= 0)
            Log.e("MixTrackTable", "Error on update MixTrackContent");
        return mc;
    }

    public MixTrackContent updateOrCreate(MixTrackContent mc) {
        String mixId = mc.getMixId();
        String trackId = mc.getKey();
        MixTrackContent local = find(mixId, trackId);
        MixTrackContent result;
        if (local != null) {
            // local.update(mc) folds the incoming values into the stored copy, and that merged
            // copy is what gets written and returned.
            local.update(mc);
            result = update(local);
        } else {
            long rowId = getDB(true).insert("mix_tracks", null, mc.getContentValues());
            // A failed insert is only logged, and mc is still returned.
            if (rowId <= 0)
                Log.e("MixTrackTable", "Error on create MixTrackContent");
            result = mc;
        }
        return result;
    }
}
// vim: expandtab ts=4 sw=4
