/*
 * Defines the app_event_log table, which stores named events with a creation time and a version
 * text. It deletes single entries by id and turns cursors into lists of AppEventLogContent. Row
 * ids are assigned by SQLite's autoincrement, not by the caller.
 */
package com.valrelor.beat.provider.db.tables;

import android.database.Cursor;

import com.valrelor.beat.provider.contents.AppEventLogContent;

import java.util.ArrayList;
import java.util.List;

public final class AppEventLogTable extends Table {
    public static final String TABLE_NAME = "app_event_log";

    public static final String COL_ROW_ID = "log_id";
    public static final String COL_CREATED = "log_created_at";
    public static final String COL_NAME = "log_name";
    public static final String COL_VERSION = "version";

    private static final String[] columns = {
            COL_ROW_ID,
            COL_CREATED,
            COL_NAME,
            COL_VERSION,
    };

    public static AppEventLogTable i() {
        return getInstance();
    }

    /**
     * Each call returns a new instance. The object holds no state, so any instance works the same.
     */
    public static synchronized AppEventLogTable getInstance() {
        return new AppEventLogTable();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getCreateSql() {
        StringBuilder sb = new StringBuilder("CREATE TABLE ");
        sb.append(TABLE_NAME).append("(");
        sb.append(COL_ROW_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append(COL_CREATED).append(" INTEGER, ");
        sb.append(COL_NAME).append(" TEXT, ");
        sb.append(COL_VERSION).append(" TEXT ); ");
        return sb.toString();
    }

    public void delete(AppEventLogContent log) {
        // The id is written straight into the WHERE text. Deleting an id that has no row changes
        // nothing and raises no error.
        getDB(true).delete(TABLE_NAME, COL_ROW_ID + " = " + log.getId(), null);
    }

    public static List<AppEventLogContent> cursorToLogList(Cursor c) {
        // Rows are read in cursor order, and an empty cursor gives an empty list. The caller still
        // owns the cursor and must close it.
        List<AppEventLogContent> logList = new ArrayList<AppEventLogContent>(c.getCount());
        if (c.moveToFirst()) {
            do {
                AppEventLogContent log = new AppEventLogContent(c);
                logList.add(log);
            } while (c.moveToNext());
        }
        return logList;
    }
}
