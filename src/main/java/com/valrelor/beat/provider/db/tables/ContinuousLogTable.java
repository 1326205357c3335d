/*
 * Defines the continuous_log table, whose rows hold a creation time, a context text and a retry
 * count. It deletes single rows by id and turns cursors into lists of ContinuousLogContent. Row
 * ids are assigned by SQLite's autoincrement.
 */
package com.valrelor.beat.provider.db.tables;

import android.database.Cursor;

import com.valrelor.beat.provider.contents.ContinuousLogContent;

import java.util.ArrayList;
import java.util.List;

public final class ContinuousLogTable extends Table {
    public static final String TABLE_NAME = "continuous_log";

    public static final String COL_ROW_ID = "cont_log_id";
    public static final String COL_CREATED = "cont_log_created_at";
    public static final String COL_CONTEXT = "cont_log_context";
    public static final String COL_RETRY_CNT = "cont_log_retry_cnt";

    private static final String[] columns = {
            COL_ROW_ID,
            COL_CREATED,
            COL_CONTEXT,
            COL_RETRY_CNT
    };

    public static ContinuousLogTable i() {
        return getInstance();
    }

    /**
     * Each call returns a new instance. The object holds no state, so any instance works the same.
     */
    public static synchronized ContinuousLogTable getInstance() {
        return new ContinuousLogTable();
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
        sb.append(COL_CONTEXT).append(" TEXT, ");
        sb.append(COL_RETRY_CNT).append(" INTEGER ); ");
        return sb.toString();
    }

    public void delete(ContinuousLogContent log) {
        // The id is written straight into the WHERE text. An id with no row deletes nothing and
        // raises no error.
        getDB(true).delete(TABLE_NAME, COL_ROW_ID + " = " + log.getId(), null);
    }

    public static List<ContinuousLogContent> cursorToLogList(Cursor c) {
        // Rows are read in cursor order, and an empty cursor gives an empty list. The caller still
        // owns the cursor and must close it.
        List<ContinuousLogContent> logList = new ArrayList<ContinuousLogContent>(c.getCount());
        if (c.moveToFirst()) {
            do {
                ContinuousLogContent log = new ContinuousLogContent(c);
                logList.add(log);
            } while (c.moveToNext());
        }
        return logList;
    }
}
