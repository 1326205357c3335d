/*
 * Stores alarms in the alarms table: one row per day of week, hour and minute, with a radio
 * channel and enabled and repeat flags. updateOrCreate merges an alarm into an existing row for
 * the same time slot or inserts a new one. getAlarmList reads back all rows. upgradeTable rebuilds
 * the table through a temporary copy on each version change. Unlike the other tables it overrides
 * getDB and createTable, going straight to the BeatDatabase helper.
 */
package com.valrelor.beat.provider.db.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;
import android.util.Log;

import com.valrelor.beat.alarms.AlarmContent;
import com.valrelor.beat.provider.db.BeatDatabase;

import java.util.ArrayList;
import java.util.List;

public final class AlarmTable extends Table {

    public static AlarmTable i() {
        return getInstance();
    }

    public static AlarmTable getInstance() {
        return new AlarmTable();
    }

    static final String TABLE_NAME = "alarms";
    private static String TAG = "alarms";

    /**
     * Lists the columns in the same order as the create SQL. getColumnNames returns this array
     * itself, so a caller that changes it changes it for every later caller.
     */
    private static String[] columns = new String[] {
            BaseColumns._ID,
            "day_of_week",
            "hour_of_day",
            "minute",
            "radio_alarm_channel_id",
            "radio_alarm_channel_name",
            "radio_alarm_channel_type",
            "enabled",
            "repeat"
    };

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public static String[] getColumnNames() {
        return columns;
    }

    @Override
    public String getCreateSql() {
        // IF NOT EXISTS lets both createTable and upgradeTable run this statement without error
        // when the table already exists.
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        sb.append(getTableName())
                .append("(")
                .append(BaseColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("day_of_week").append(" INTEGER, ")
                .append("hour_of_day").append(" INTEGER, ")
                .append("minute").append(" INTEGER, ")
                .append("radio_alarm_channel_id").append(" INTEGER, ")
                .append("radio_alarm_channel_name").append(" STRING, ")
                .append("radio_alarm_channel_type").append(" STRING, ")
                .append("enabled").append(" BOOLEAN, ")
                .append("repeat").append(" BOOLEAN")
                .append(" ); ");
        return sb.toString();
    }

    @Override
    public SQLiteDatabase getDB(boolean writable) {
        // Both handles come from the shared BeatDatabase helper. The first call on a fresh install
        // may run onCreate or onUpgrade.
        return writable ? BeatDatabase.getInstance().getWritableDatabase() : BeatDatabase.getInstance().getReadableDatabase();
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        String sql = getCreateSql();
        Log.w(TAG, "Creating database " + sql);
        db.execSQL(sql);
    }

    @Override
    public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
        // Every row is copied through AlarmContent into a new table built from the current schema,
        // and that table is then swapped in. A column keeps its data only if AlarmContent reads
        // and writes it.
        String tempTableName = "alarms_temp";
        // Every occurrence of the name in the create SQL is replaced, for example giving CREATE
        // TABLE IF NOT EXISTS alarms_temp(...).
        db.execSQL(getCreateSql().replace(TABLE_NAME, tempTableName));

        //copy data to temp table
        try {
            String query = "SELECT * FROM " + TABLE_NAME;
            // If the alarms table does not exist yet, rawQuery throws SQLiteException and the
            // catch branch builds the table from scratch.
            Cursor cursor = db.rawQuery(query, null);
            List<AlarmContent> alarms = cursorToAlarmList(cursor);
            cursor.close();
            for(AlarmContent t : alarms) {
                db.insert(tempTableName, null, t.getContentValues());
            }
        } catch (SQLiteException e) {
            // if There is no table for upgrading, create table and return
            db.execSQL("DROP TABLE IF EXISTS " + tempTableName);
            createTable(db);
            return;
        }

        // The old table is dropped only after all its rows are in the temp copy; dropping it
        // earlier would lose them.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

        //rename temp table to alarm table
        db.execSQL("ALTER TABLE " + tempTableName + " RENAME TO " + TABLE_NAME);
    }

    public AlarmContent updateOrCreate(AlarmContent content) {
        // A set row id is updated as given. A null row id means the caller does not know whether a
        // matching alarm is already stored.
        Long rowId = content.getRowId();
        Cursor cursor;
        if (rowId == null) {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(TABLE_NAME);
            // Here rowId is null, so the id test reads "_id = null", which SQL never treats as
            // true. Any match therefore comes from the time clause: a new alarm for day 2 at 7:30
            // picks up the row already stored for day 2 at 7:30.
            StringBuilder sb = new StringBuilder("SELECT * FROM ")
                    .append(TABLE_NAME)
                    .append(" WHERE (")
                    .append(BaseColumns._ID).append(" = ").append(content.getRowId())
                    .append(")")
                    .append("  OR ")
                    .append("( ")
                    .append("hour_of_day").append(" = ").append(content.getHourOfDay())
                    .append(" AND ")
                    .append("minute").append(" = ").append(content.getMinute())
                    .append(" AND ")
                    .append("day_of_week").append(" = ").append(content.getDayOfWeek())
                    .append(" ) ");

            String sql = sb.toString();
            cursor = getDB(false).rawQuery(sql, null);

            AlarmContent alarmContent = null;
            // Only the first matching row is used if several share the slot.
            if (cursor.moveToFirst()) {
                alarmContent = new AlarmContent(cursor);
            }
            if (alarmContent != null) {
                // an alarm at the same time already exists: update its row
                rowId = alarmContent.getRowId();
                content.setRowId(rowId);
            }
            cursor.close();
        }

        SQLiteDatabase db = getDB(true);
        if (rowId == null) {
            // insert returns the new id, or -1 on failure. A failure is only logged, and the -1 is
            // stored in the object.
            rowId = db.insert(TABLE_NAME, null, content.getContentValues());
            if (rowId <= 0) {
                Log.e("AlarmTable", "Error on create AlarmContent");
            }
            content.setRowId(rowId);
        } else {
            // Updates the row id the caller gave or the one found above. If no row changes, this
            // is only logged.
            if(db.update(TABLE_NAME, content.getContentValues(), BaseColumns._ID + " = " + rowId, null) <= 0) {
                Log.e("AlarmTable", "Error on update alarm");
            }
        }
        return content;
    }

    public List<AlarmContent> getAlarmList() {
        StringBuilder query = new StringBuilder("SELECT * FROM ");
        query.append(TABLE_NAME);
        Cursor cursor = getDB(false).rawQuery(query.toString(),null);
        List<AlarmContent> outputAlarmList = cursorToAlarmList(cursor);
        cursor.close();
        return  outputAlarmList;
    }

    public static List<AlarmContent> cursorToAlarmList(Cursor c) {
        // An empty cursor gives an empty list. The caller keeps ownership of the cursor and must
        // close it.
        List<AlarmContent> alarms = new ArrayList<AlarmContent>(c.getCount());
        if (c.moveToFirst()) {
            do {
                AlarmContent alarm = new AlarmContent(c);
                alarms.add(alarm);
            } while (c.moveToNext());
        }
        return alarms;
    }
}
