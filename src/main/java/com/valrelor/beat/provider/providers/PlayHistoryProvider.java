/*
 * Records played tracks in the play_history table, trims that table after each insert, and answers
 * history queries. addHistory inserts a row and then drops every row older than the 101st newest;
 * getTracksFromHistory turns stored history into TrackContent through TrackProvider; isInHistory
 * checks a single track id. Each method answers through a Bundle whose "result" flag says whether
 * the inputs were usable and the work succeeded.
 */
package com.valrelor.beat.provider.providers;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.valrelor.beat.provider.contents.PlayHistoryContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.db.tables.PlayHistoryTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PlayHistoryProvider extends BaseProvider {
    private static final String TAG = "PlayHistoryProvider";
    public static PlayHistoryProvider i(final Context context) {
        return new PlayHistoryProvider(context);
    }

    public PlayHistoryProvider(final Context context) {
        super();
        setContext(context);
    }

    public Bundle addHistory(final Bundle params) {
        final String trackId = params.getString("track_id");
        // -1 is the default for a missing key, so an absent "channel_id" and an explicit -1 are
        // both rejected below.
        final int channelId = params.getInt("channel_id", -1);
        final Bundle bundle = new Bundle();

        if (TextUtils.isEmpty(trackId)) {
            Log.e(TAG, "track_id is null");
            bundle.putBoolean("result", false);
            return bundle;
        } else if (channelId == -1) {
            Log.e(TAG, "channel_id is null");
            bundle.putBoolean("result", false);
            return bundle;
        }

        final PlayHistoryContent p = new PlayHistoryContent();
        p.setTrackId(trackId);
        p.setChannelId(channelId);
        // The insert time set here is the column that the trimming below sorts and deletes by.
        p.setCreatedAt(new Date());

        final PlayHistoryTable table = PlayHistoryTable.i();
        final long id = table.getDB(true).insert("play_history", null, p.getContentValues());
        // SQLiteDatabase.insert returns -1 on failure. "result" is false in that case, and no
        // trimming happens.
        if (id <= 0) {
            Log.e("PlayHistoryTable", "Error on create play history");
            bundle.putBoolean("result", false);
            return bundle;
        } else {
            p.setId(id);
            // LIMIT "100, 1" means offset 100, count 1, so this fetches the 101st newest row; with
            // 100 rows or fewer the cursor is empty and nothing is deleted.
            final Cursor cursor = table.getDB(false).query("play_history", PlayHistoryTable.getColumnNames(), null,
                    null, null, null, "created_at DESC", "100, 1");
            PlayHistoryContent content = null;
            if (cursor.moveToFirst()) {
                content = new PlayHistoryContent(cursor);
            }
            cursor.close();
            // Deletes every row strictly older than that row. With 150 rows and distinct times,
            // the 49 older than the 101st are removed and 101 remain; rows that share its
            // created_at are kept.
            if (content != null) {
                table.getDB(true).delete(
                        "play_history",
                        "created_at < " + content.getCreatedAtRaw(),
                        null);
            }
        }
        bundle.putBoolean("result", true);
        return bundle;
    }

    public Bundle getTracksFromHistory(final Bundle params) {
        final Bundle bundle = new Bundle();
        final List<String> trackIds = new ArrayList<>();

        // Track ids are collected in the order findHistory returns them and are not deduplicated,
        // so a track played twice is requested twice.
        final List<PlayHistoryContent> histories = PlayHistoryTable.i().findHistory();

        for (final PlayHistoryContent p : histories) {
            trackIds.add(p.getTrackId());
        }

        final List<TrackContent> tracks = TrackProvider.i(context).getTracks(trackIds);
        // A null from TrackProvider.getTracks counts as failure; histories are returned only
        // together with tracks.
        if (tracks == null) {
            bundle.putBoolean("result", false);
        } else {
            bundle.putBoolean("result", true);
            bundle.putParcelableArrayList("tracks", (ArrayList<? extends Parcelable>) tracks);
            bundle.putParcelableArrayList("histories", (ArrayList<? extends Parcelable>) histories);
        }
        return bundle;
    }

    public Bundle isInHistory(final Bundle params) {
        final String trackId = params.getString("track_id");
        final Bundle bundle = new Bundle();
        // A null, empty or whitespace-only id gives "result" false with no "is_in_history"; true
        // means the lookup ran and "is_in_history" holds its answer.
        if (trackId == null || TextUtils.isEmpty(trackId.trim())) {
            bundle.putBoolean("result", false);
        } else {
            final boolean isIn = PlayHistoryTable.i().isInHistory(trackId);
            bundle.putBoolean("result", true);
            bundle.putBoolean("is_in_history", isIn);
        }
        return bundle;
    }
}
