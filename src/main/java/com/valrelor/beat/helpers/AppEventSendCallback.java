/*
 * The two failure paths run the same storing steps: wrap the event in an AppEventLogContent, take
 * its content values without log_id, and insert them into app_event_log through the writable
 * database.
 */
package com.valrelor.beat.helpers;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valrelor.beat.api.model.AppEventLog;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.provider.contents.AppEventLogContent;
import com.valrelor.beat.provider.db.tables.AppEventLogTable;

/**
 * Callback for sending one event log. Any result other than 201, or an error, stores the event in
 * app_event_log. StoredAppEventResendCallback deletes a stored row once its send returns 201.
 */
public final class AppEventSendCallback extends CompleteCallback {
    private AppEventHelper helper;
    private AppEventLog appEventLog;


    public AppEventSendCallback(AppEventHelper helper, AppEventLog appEventLog) {
        this.helper = helper;
        this.appEventLog = appEventLog;
    }

    @Override
    protected void onSuccess(Object object) {
        // The result is unboxed to an int, so a null result would throw NullPointerException
        // before anything is logged.
        int resultCode = (int) object;
        if(resultCode == 201) {
            Log.i("AppEventHelper", "AppOpenEvent Created " + appEventLog);
        } else {
            Log.w("AppEventHelper", "fail to create app event " + appEventLog);
            AppEventLogContent appEventLogContent = new AppEventLogContent(appEventLog);
            AppEventLogTable appEventLogTable = AppEventLogTable.i();

            ContentValues values = appEventLogContent.getContentValues();
            // With log_id removed, the insert leaves that column to the table, and the new row's
            // id comes from the insert's return value.
            values.remove("log_id");
            SQLiteDatabase db = appEventLogTable.getDB(true);
            long id = db.insert("app_event_log", null, values);
            // SQLiteDatabase.insert returns -1 on failure and row ids start at 1, so any value of
            // 0 or below is logged as an error.
            if (id <= 0) {
                Log.e("AppEventTable", "Error on create AppEventLogContent");
            }
            appEventLogContent.setId(id);
        }
    }

    @Override
    protected void onError(Throwable t) {
        // The parent handler runs first, then the event is stored exactly as for a non-201 code.
        super.onError(t);

        Log.w("AppEventHelper", "fail to create app event " + appEventLog);
        AppEventLogContent appEventLogContent = new AppEventLogContent(appEventLog);
        AppEventLogTable appEventLogTable = AppEventLogTable.i();

        ContentValues values = appEventLogContent.getContentValues();
        values.remove("log_id");
        SQLiteDatabase db = appEventLogTable.getDB(true);
        long id = db.insert("app_event_log", null, values);
        if (id <= 0) {
            Log.e("AppEventTable", "Error on create AppEventLogContent");
        }
        appEventLogContent.setId(id);
    }
}
