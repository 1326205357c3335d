/*
 * Defines the ad_log table, where ad events are stored as rows holding an ad id, placement,
 * network, type and timestamp. It also turns query cursors back into AdLogContent objects. Rows
 * are written only in dev builds; in other builds insert returns null.
 */
package com.valrelor.beat.provider.db.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.provider.contents.AdLogContent;

import java.util.ArrayList;
import java.util.List;

public final class AdLogTable extends Table {
    public static final String TABLE_NAME = "ad_log";

    public static final String COL_ROW_ID = "ad_log_id";
    public static final String COL_AD_ID = "ad_log_ad_id";
    public static final String COL_PLACEMENT = "ad_log_placement";
    public static final String COL_NETWORK = "ad_log_network";
    public static final String COL_TYPE = "ad_log_type";
    public static final String COL_TIMESTAMP = "ad_log_timestamp";

    private static final String[] columns = {
            COL_ROW_ID,
            COL_AD_ID,
            COL_PLACEMENT,
            COL_NETWORK,
            COL_TYPE,
            COL_TIMESTAMP,
    };

    public static AdLogTable i() {
        return getInstance();
    }

    /**
     * Each call builds a new object. The object holds no state of its own, so any instance works
     * the same.
     */
    public static synchronized AdLogTable getInstance() {
        return new AdLogTable();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getCreateSql() {
        StringBuilder sb = new StringBuilder("CREATE TABLE ");
        sb.append(TABLE_NAME).append("(");
        // AUTOINCREMENT keeps SQLite from reusing ids of deleted rows.
        sb.append(COL_ROW_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append(COL_AD_ID).append(" INTEGER, ");
        sb.append(COL_PLACEMENT).append(" TEXT, ");
        sb.append(COL_NETWORK).append(" TEXT, ");
        sb.append(COL_TYPE).append(" TEXT, ");
        sb.append(COL_TIMESTAMP).append(" INTEGER ); ");
        return sb.toString();
    }

    public AdLogContent insert(AdLogContent log) {
        // ad logs are only stored in dev builds
        if (!BeatApp.isDevBuild()) {
            return null;
        }

        ContentValues cv = log.getContentValues();
        // The row id is removed from the values so that SQLite assigns the next id, instead of
        // writing whatever id the object carries.
        cv.remove(COL_ROW_ID);
        long rowId = getDB(true).insert(TABLE_NAME, null, cv);
        // insert returns -1 on failure. This is only logged, and the -1 is still stored in the
        // object, so callers see the failure through its id.
        if (rowId <= 0) {
            Log.e("ContinuousLogTable", "Error on create ContinuousLogContent");
        }
        log.setId(rowId);
        return log;
    }

    public static List<AdLogContent> cursorToLogList(Cursor c) {
        // The list is sized to the cursor count. An empty cursor gives an empty list, never null.
        List<AdLogContent> logList = new ArrayList<AdLogContent>(c.getCount());
        if (c.moveToFirst()) {
            do {
                AdLogContent log = new AdLogContent(c);
                logList.add(log);
            } while (c.moveToNext());
        }
        return logList;
    }
}
