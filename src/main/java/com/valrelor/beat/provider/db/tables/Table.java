package com.valrelor.beat.provider.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valrelor.beat.provider.db.BeatDatabase;

/**
 * Base of the table classes over the shared "beat.db". Each table names itself and gives its
 * schema; BeatDatabase calls createTable and upgradeTable.
 */
public abstract class Table {

    public abstract String getTableName();

    /**
     * May hold several statements separated by ';' (table plus its indexes).
     */
    public abstract String getCreateSql();

    public SQLiteDatabase getDB(boolean writable) {
        return writable ? BeatDatabase.getInstance().getWritableDatabase() : BeatDatabase.getInstance().getReadableDatabase();
    }

    /**
     * execSQL runs one statement only, so the schema is split at each ';'.
     */
    public void createTable(SQLiteDatabase db) {
        for (String sql : getCreateSql().split(";")) {
            if (sql.trim().length() > 0) {
                db.execSQL(sql);
            }
        }
    }

    /**
     * The stored rows are a cache of server and media data, so a schema change rebuilds the
     * table empty. Tables that hold the user's own data override this.
     */
    public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("Table", "Recreating " + getTableName() + " for version " + oldVersion + " -> " + newVersion);
        db.execSQL("DROP TABLE IF EXISTS " + getTableName());
        createTable(db);
    }

    /**
     * Returns the number of rows removed.
     */
    public int deleteAll() {
        return getDB(true).delete(getTableName(), "1", null);
    }

    /**
     * "?,?,?" for count 3, for an IN (...) clause with bound arguments.
     */
    public static String makeQueryPlaceholders(int count) {
        StringBuilder sb = new StringBuilder(count * 2);
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.toString();
    }
}
