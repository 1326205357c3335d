/*
 * Resends an event stored in app_event_log and deletes the local row only when the send returns
 * 201.
 */
package com.valrelor.beat.helpers;

import android.util.Log;

import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.provider.contents.AppEventLogContent;
import com.valrelor.beat.provider.db.tables.AppEventLogTable;

public final class StoredAppEventResendCallback extends CompleteCallback {
    private AppEventLogContent logContent;

    public StoredAppEventResendCallback(AppEventHelper helper, AppEventLogContent logContent) {
        this.logContent = logContent;
    }

    @Override
    protected void onSuccess(Object object) {
        int resultCode = (int) object;
        // Any other code, or an error, leaves the stored row in place.
        if(resultCode == 201) {
            Log.i("AppEventHelper", "AppOpenEvent Created " + logContent);
            AppEventLogTable.i().delete(logContent);
            Log.i("AppEventHelper", "AppOpenEvent delete from local " + logContent);
        }
    }

    @Override
    protected void onError(Throwable t) {
        super.onError(t);
    }
}
