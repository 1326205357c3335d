/*
 * Detects when the app returns from the background and, on that return, sends an app_open event
 * and retries locally stored app events. onTrimMemory at the UI-hidden level sets a persisted
 * background flag; the next onActivityResumed sees it, does the work, and clears the flag so later
 * resumes in the same foreground stay quiet. The other lifecycle and component callbacks do
 * nothing.
 */
package com.valrelor.beat.activities;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.api.model.AppEventLog;
import com.valrelor.beat.api.services.LogCentreService;
import com.valrelor.beat.helpers.AppEventHelper;
import com.valrelor.beat.helpers.AppEventSendCallback;
import com.valrelor.beat.helpers.StoredAppEventResendCallback;
import com.valrelor.beat.helpers.EnqueteHelper;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.AppEventLogContent;
import com.valrelor.beat.provider.db.tables.AppEventLogTable;
import com.valrelor.beat.utils.TimeUtil;

import java.util.List;

/**
 * 앱 라이프 사이클 이벤트 핸들러.
 */
public final class ApplicationLifecycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {}

    @Override
    public final void onActivityStarted(Activity activity) {}

    @Override
    public final void onActivityResumed(Activity activity) {
        /**
         * 앱 open 이벤트를 발생해야 하는 조건.
         * 1. 앱이 background 에 있는 것
         * 2. 액티비티가 resumed 호출 되는 경우
         * 두 조건이 맞아 떨어짐
         */
        if (BeatPreference.getActivityLifeCycleCallbackAppBackground()) {

            AppEventHelper appEventHelper = AppEventHelper.getInstance();
            AppEventLog appOpenLog = new AppEventLog();
            appOpenLog.setEventName("app_open");
            appOpenLog.setCreatedAt(System.currentTimeMillis());
            appOpenLog.setAppVersion(BeatApp.getInstance().getShortestVersionString());
            // Sent asynchronously; AppEventSendCallback receives the outcome together with the
            // helper and the event.
            BeatApp.getInstance().then(appEventHelper.logCentreService.sendAppEvent(appOpenLog),
                    new AppEventSendCallback(appEventHelper, appOpenLog));

            // Resend app events stored locally; drop those older than seven days.
            AppEventHelper localEventHelper = AppEventHelper.getInstance();
            BeatApp app = BeatApp.getInstance();
            // Reads every stored event synchronously inside the resume callback.
            Cursor cursor = AppEventLogTable.i().getDB(false)
                    .rawQuery("SELECT * FROM " + "app_event_log", null);
            List<AppEventLogContent> storedLogs = AppEventLogTable.cursorToLogList(cursor);
            cursor.close();
            for (AppEventLogContent content : storedLogs) {
                // Each stored row is either resent or deleted, never both.
                if (!TimeUtil.isElapsedOverDay(content.getCreatedAt(), 7)) {
                    LogCentreService logCentreService = localEventHelper.logCentreService;
                    // Rows read from the table may lack the model object, so one is rebuilt from
                    // the stored id, name, version and creation time.
                    if (content.appEventLog == null) {
                        content.appEventLog = new AppEventLog();
                        content.appEventLog.setId(content.getId());
                        content.appEventLog.setEventName(content.getEventName());
                        content.appEventLog.setAppVersion(content.getAppVersion());
                        content.appEventLog.setCreatedAt(content.getCreatedAt());
                    }
                    app.then(logCentreService.sendAppEvent(content.appEventLog),
                            new StoredAppEventResendCallback(localEventHelper, content));
                } else {
                    Log.i("AppEventHelper", "AppOpenEvent delete from local " + content + " time over!");
                    AppEventLogTable.i().delete(content);
                }
            }
            // Reset on every return to the foreground.
            EnqueteHelper.getInstance().isRadioPaused = false;

            // Cleared last, after all event work, so this block runs once per return from
            // background.
            BeatPreference.setActivityLifeCycleCallbackAppBackground(false);
        }
    }

    @Override
    public final void onTrimMemory(int level) {
        // Only the UI-hidden level marks the app as backgrounded; other trim levels leave the flag
        // alone.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            BeatPreference.setActivityLifeCycleCallbackAppBackground(true);
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {}

    @Override
    public final void onActivityStopped(Activity activity) {}

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public final void onActivityDestroyed(Activity activity) {}

    @Override
    public final void onConfigurationChanged(Configuration configuration) {}

    @Override
    public final void onLowMemory() {}
}
