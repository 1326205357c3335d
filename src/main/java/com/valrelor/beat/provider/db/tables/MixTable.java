/*
 * Reads and writes mix rows in the "mixes" table, keyed by the text id column. updateOrCreate uses
 * findById to choose between an update and an insert. Write failures are only logged, and the
 * given MixContent is returned either way. searchMyMixesByName returns a live cursor over owned
 * mixes whose names contain the query, and cursorToMixList turns such a cursor into MixContent
 * objects, optionally dropping smart mixes.
 */
package com.valrelor.beat.provider.db.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.valrelor.beat.provider.contents.MixContent;

import java.util.ArrayList;
import java.util.List;

public final class MixTable extends Table {
    private static String[] columns = new String[] {
        "id",
        "name",
        "description",
        "preset_cover",
        "cover_url",
        "state",
        "tracks_count",
        "total_length",
        "created_by",
        "created_at",
        "favorites_count",
        "my_favorite",
        "shared_by_id",
        "sharing_id",
        "sharing_note",
        "sharing_note_sticker_id",
        "played_at",
        "owned",
        "owned_at",
        "mix_type",
        "mix_smart_type",
        "mix_album_id",
    };

    public static MixTable getInstance() {
        return i();
    }

    public static MixTable i() {
        return new MixTable();
    }

    @Override
    public final String getTableName() {
        return "mixes";
    }

    /**
     * Returns the shared static array itself, so a caller that writes into it changes the
     * projection used by every query here.
     */
    public static String[] getColumnNames() {
        return columns;
    }

    @Override
    public final String getCreateSql() {
        return "CREATE TABLE mixes(id TEXT PRIMARY KEY, name TEXT, description TEXT, preset_cover TEXT, cover_url TEXT, state TEXT, tracks_count INTEGER, total_length INTEGER, created_by TEXT, created_at DATETIME, favorites_count INTEGER, my_favorite BOOLEAN, shared_by_id TEXT, sharing_id TEXT, sharing_note TEXT, sharing_note_sticker_id INTEGER, played_at DATETIME, owned BOOLEAN, owned_at DATETIME, mix_type TEXT, mix_smart_type TEXT, mix_album_id TEXT );CREATE INDEX mixes_owned ON mixes(owned);CREATE INDEX mixes_mix_type ON mixes(mix_type);";
    }

    public Cursor searchMyMixesByName(String query, int limit) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("mixes");
        SQLiteDatabase db = getDB(false);

        // Builds a quoted LIKE pattern with '!' as the escape character. Single quotes are doubled
        // for the SQL literal, and '!' is doubled before the other escapes are added, so the added
        // marks are not doubled in turn. For example, 50%_off becomes '%50!%!_off%' ESCAPE '!',
        // which matches names containing that text literally.
        final String addEscapedLikeToSelection = "'%" + query.replaceAll("'", "''").replaceAll("!", "!!").replaceAll("\"", "!\"").replaceAll("%", "!%").replaceAll("_", "!_") + "%' ESCAPE '!'";

        // coalesce turns a null timestamp into 0, so each mix sorts by the later of owned_at and
        // played_at.
        String orderBy = "max(coalesce(owned_at, 0), coalesce(played_at, 0)) DESC";
        // The caller owns the returned cursor and must close it; limit caps the number of rows.
        return queryBuilder.query(db, columns, "owned = 1 AND name LIKE " + addEscapedLikeToSelection, null, null, null, orderBy, Integer.toString(limit));
    }

    public MixContent findById(String id) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("mixes");
        SQLiteDatabase db = getDB(false);
        Cursor c = queryBuilder.query(db, columns, "id = ?", new String[] { id }, null, null, null, "1");
        MixContent mc = null;
        if (c.moveToFirst())
            mc = new MixContent(c);
        c.close();
        return mc;
    }

    public MixContent update(MixContent mc) {
        int affected = getDB(true).update("mixes", mc.getContentValues(), "id=?", new String[] { mc.getId() });
        // A zero row count, as when no row has this id, is only logged; mc is still returned.
        if (affected <= 0)
            Log.e("MixTable", "Error on update mix");
        return mc;
    }

    /**
     * The incoming values are written as given, not merged into the stored row as MixTrackTable
     * and TrackTable do.
     */
    public MixContent updateOrCreate(MixContent mc) {
        MixContent local = findById(mc.getId());
        MixContent result;
        if (local != null) {
            result = update(mc);
        } else {
            long rowId = getDB(true).insert("mixes", null, mc.getContentValues());
            if (rowId <= 0)
                Log.e("MixTable", "Error on create mix");
            result = mc;
        }
        return result;
    }

    public int updateTracksCount(String mixId, int tracksCount) {
        ContentValues values = new ContentValues();
        values.put("tracks_count", tracksCount);

        // Returns how many rows changed: 0 when no mix has this id.
        return getDB(true).update("mixes", values, "id=?", new String[] { mixId });
    }

    /**
     * Reads from the first row whatever the cursor's current position, and leaves the cursor open
     * for the caller. Rows whose mix_type is "smart" are kept only when includePlaylistAndAll is
     * true; all other rows are always kept.
     */
    public static List<MixContent> cursorToMixList(Cursor c, boolean includePlaylistAndAll) {
        List<MixContent> mixes = new ArrayList<MixContent>(c.getCount());
        if (c.moveToFirst()) {
            do {
                MixContent mc = new MixContent(c);
                if ("smart".equals(mc.getMixType())) {
                    if (includePlaylistAndAll)
                        mixes.add(mc);
                } else
                    mixes.add(mc);
            } while (c.moveToNext());
        }
        return mixes;
    }
}
// vim: expandtab ts=4 sw=4
